/*
 * Keeps the app's local SQLite copy of contacts, their Nabu sync bookkeeping and their groups, all
 * behind one lazily created CBData instance whose helper opens "circleback.db". A contact is one
 * row in the contacts table plus child rows (jobs, emails, phones, IMs, URLs, notes, addresses,
 * social profiles, a profile, external sources) keyed by the contact's local _id. Reads rebuild a
 * CBContactBean with one query per table, while upsertContact writes the main row matched by
 * CircleBack id and then replaces each child list by deleting and re-inserting. The nabu table
 * tracks raw contacts through a status cycle. prepareForNabuProcess marks entries unprocessed,
 * processNabuContact re-marks each raw contact it sees, nabuMarkUnprocessedForDeletion turns the
 * leftovers into deletions, and nabuSyncComplete purges them. Group membership rows refer to
 * contacts by CircleBack id rather than local id, and each group's cached contact count is
 * recomputed whenever membership changes.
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
import com.fenratix.circleback.bean.CBContactImageBean;
import com.fenratix.circleback.bean.CBDupeContactBean;
import com.fenratix.circleback.bean.CBDupeSetBean;
import com.fenratix.circleback.bean.CBSocialProfileBean;
import com.fenratix.circleback.bean.contact.CBAddressBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBImBean;
import com.fenratix.circleback.bean.contact.CBNoteBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.bean.contact.CBProfileBean;
import com.fenratix.circleback.bean.contact.CBUrlBean;
import com.fenratix.circleback.bean.groups.GroupBean;
import com.fenratix.circleback.bean.groups.GroupShareBean;
import com.fenratix.circleback.bean.groups.MetaInformation;
import com.fenratix.circleback.core.CBContactsManager;
import com.fenratix.circleback.sync.CBSyncUtils;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static methods route through getInstance(), and instance methods use the dbHelper of the
 * instance they are called on; both open the database through SQLiteOpenHelper, which hands back
 * its cached connection while it is open.
 */
public class CBData {

    /**
     * Columns of the main contacts table. _id is the local row id that every child table points
     * to, and contactId is the CircleBack id used to find rows when upserting, deleting and
     * grouping.
     */
    public static final String CONTACTS_TABLE_NAME = "contacts";
    public static final String CONTACTS_ID = "_id";
    public static final String CONTACTS_CB_ID = "contactId";
    public static final String CONTACTS_EXT_ID = "externalSourceId";
    /**
     * rawContactId and version are used only by the nabu table in the code here; the contacts
     * table has no such columns.
     */
    public static final String CONTACTS_RAW_ID = "rawContactId";
    public static final String CONTACTS_VERSION = "version";
    public static final String CONTACTS_USER_ID = "userId";

    /**
     * Lowercased text built by getSearchKeyForContact from names, job titles and organizations;
     * every search method matches it with LIKE '%term%'.
     */
    public static final String CONTACTS_SEARCH_KEY = "contactSearchKey";
    public static final String CONTACTS_FIRST_NAME = "firstName";
    public static final String CONTACTS_LAST_NAME = "lastName";
    public static final String CONTACTS_ORGANIZATION = "organization";
    public static final String CONTACTS_TITLE = "title";
    /**
     * Lowercased first+last and last+first concatenations written by upsertContact; queries pick
     * one for ORDER BY from CBPreferences.getContactSortOrder(), where 0 selects the first-name
     * key.
     */
    public static final String CONTACTS_SORT_KEY_FIRST = "sortKeyFirst";
    public static final String CONTACTS_SORT_KEY_LAST = "sortKeyLast";
    
    /**
     * upsertContact writes suggestionCount as 0; the SIQ queries select only rows whose count is
     * above 0 and order them by suggestionRank.
     */
    public static final String CONTACTS_SUGGESTION_COUNT = "suggestionCount";
    public static final String CONTACTS_SUGGESTION_RANK = "suggestionRank";

    /**
     * Column name "isConsolidated" holds the flag read into iAmMe; getMyContactRawID selects the
     * row where it is 1, and the search and list queries exclude such rows.
     */
    public static final String CONTACTS_IS_MINE = "isConsolidated";
    public static final String CONTACTS_IS_ARCHIVE = "isArchive";
    public static final String CONTACTS_IS_EMAIL_SCAN = "isEmailScanContact";
    public static final String CONTACTS_IS_SHARED = "isSharedContact";
    public static final String CONTACTS_IS_SCANNED = "isScanned";
    public static final String CONTACTS_IS_FAVORITE = "isFavorite";
    /**
     * isDuplicate feeds the auto-merged queries (getAutoMergedContactCount and
     * getAutoMergedContacts), which select rows where it equals 1.
     */
    public static final String CONTACTS_IS_DUPLICATE = "isDuplicate";
    public static final String CONTACTS_IS_UPLOADED = "isUploaded";
    public static final String CONTACTS_IS_UNMERGEABLE = "isUnmergeable";
    public static final String CONTACTS_IS_MANUAL_MERGED = "isManualMerged";

    /**
     * upsertContact never writes this column. updateContactPhotoUrl stores a 1/0 business-card
     * flag in it, and isBusinessCardImage reads that flag back by testing for 1.
     */
    public static final String CONTACTS_SUGGESTION_SORT_DATE = "suggestionSortDate";
    
    /**
     * Declared as text here; the nabu table reuses the same column name as an integer holding a
     * photo version (-1 on insert, then set by updatePhotoVersion).
     */
    public static final String CONTACTS_PHOTO_ID = "photoId";
    public static final String CONTACTS_PHOTO_URL = "photoUrl";


    /**
     * Both dates are stored as the long returned by CBUtil.getMilliFromDate; isUpdatedContact
     * compares update_date numerically against the incoming bean's date.
     */
    public static final String CREATED_DATE = "create_date";
    public static final String UPDATED_DATE = "update_date";

    /**
     * Job rows per contact. jobContactId holds the contact's local _id; jobType and jobSources are
     * created but not written by addJobForContact.
     */
    public static final String JOB_TABLE = "job";
    public static final String JOB_ID = "_id";
    public static final String JOB_CONTACT_ID = "jobContactId";
    public static final String JOB_TYPE = "jobType";
    public static final String JOB_TITLE = "jobTitle";
    public static final String JOB_ORG = "jobOrg";
    public static final String JOB_IS_PRIMARY = "jobIsPrimary";
    public static final String JOB_SOURCES = "jobSources";

    /**
     * Email rows keyed by the contact's local _id; emailSources is not written by
     * addEmailForContact.
     */
    public static final String EMAIL_TABLE = "email";
    public static final String EMAIL_ID = "_id";
    public static final String EMAIL_CONTACT_ID = "emailContactId";
    public static final String EMAIL_TYPE = "emailType";
    public static final String EMAIL_VALUE = "emailValue";
    public static final String EMAIL_SOURCES = "emailSources";

    /**
     * Phone rows keyed by the contact's local _id; addPhoneForContact fills only the contact id,
     * type and value.
     */
    public static final String PHONE_TABLE = "phone";
    public static final String PHONE_ID = "_id";
    public static final String PHONE_CONTACT_ID = "phoneContactId";
    public static final String PHONE_TYPE = "phoneType";
    public static final String PHONE_VALUE = "phoneValue";
    public static final String PHONE_SOURCES = "phoneSources";

    /**
     * IMs, URLs, notes, addresses, socials and exts all name their foreign-key column
     * "phoneContactId"; each lives in its own table, so the shared name never collides.
     */
    public static final String IM_TABLE = "ims";
    public static final String IM_ID = "_id";
    public static final String IM_CONTACT_ID = "phoneContactId";
    public static final String IM_TYPE = "imType";
    public static final String IM_VALUE = "imValue";
    public static final String IM_SOURCES = "imSources";

    public static final String URL_TABLE = "urls";
    public static final String URL_ID = "_id";
    public static final String URL_CONTACT_ID = "phoneContactId";
    public static final String URL_TYPE = "urlType";
    public static final String URL_VALUE = "urlValue";
    public static final String URL_SOURCES = "urlSources";
    
    public static final String NOTE_TABLE = "notes";
    public static final String NOTE_ID = "_id";
    public static final String NOTE_CONTACT_ID = "phoneContactId";
    public static final String NOTE_TYPE = "noteType";
    public static final String NOTE_VALUE = "noteValue";
    public static final String NOTE_SOURCES = "noteSources";

    /**
     * Address rows keyed by the contact's local _id; addAddressForContact fills every column
     * except addressGeo and addressSources.
     */
    public static final String ADDRESS_TABLE = "addresss";
    public static final String ADDRESS_ID = "_id";
    public static final String ADDRESS_CONTACT_ID = "phoneContactId";
    public static final String ADDRESS_TYPE = "addressType";
    public static final String ADDRESS_LINE1 = "addressLine1";
    public static final String ADDRESS_LINE2 = "addressLine2";
    public static final String ADDRESS_CITY = "addressCity";
    public static final String ADDRESS_STATE = "addressState";
    public static final String ADDRESS_ZIP = "addressZip";
    public static final String ADDRESS_COUNTRY = "addressCountry";
    public static final String ADDRESS_GEO = "addressGeo";
    public static final String ADDRESS_SOURCES = "addressSources";
    
    /**
     * Profile rows hold birth day, month and year as integers; updateProfileForContact keeps at
     * most one row per contact by deleting before inserting.
     */
    public static final String PROFILE_TABLE = "profile";
    public static final String PROFILE_ID = "_id";
    public static final String PROFILE_CONTACT_ID = "profileContactId";
    public static final String PROFILE_BIRTH_DATE = "profileDate";
    public static final String PROFILE_BIRTH_MONTH = "profileMonth";
    public static final String PROFILE_BIRTH_YEAR = "profileYear";
    public static final String PROFILE_SOURCES = "profileSources";

    /**
     * Social profile rows; socialType maps to profileType and socialValue to url on
     * CBSocialProfileBean.
     */
    public static final String SOCIAL_TABLE = "socials";
    public static final String SOCIAL_ID = "_id";
    public static final String SOCIAL_CONTACT_ID = "phoneContactId";
    public static final String SOCIAL_TYPE = "socialType";
    public static final String SOCIAL_VALUE = "socialValue";
    public static final String SOCIAL_SOURCES = "socialSources";
    
    /**
     * External source rows linking a local contact to a source id (extSid) and a context string
     * (extCtx). Other methods test that context against "Android", "UserEntered",
     * "BusinessCardScan" and "MyContact".
     */
    public static final String EXT_TABLE = "exts";
    public static final String EXT_ID = "_id";
    public static final String EXT_CONTACT_ID = "phoneContactId";
    public static final String EXT_SID = "extSid";
    public static final String EXT_CTX = "extCtx";


    /**
     * Group rows keyed by the server groupId text; contactCount is a cached count rewritten by
     * updateContactsCountByGroupId and by the archive/favorite updates.
     */
    public static final String GROUP_TABLE = "groups";
    public static final String GROUP_RECORD_ID = "_id";
    public static final String GROUP_ID = "groupId";
    public static final String GROUP_NAME = "groupName";
    public static final String GROUP_IS_DEFAULT = "isDefault";
    public static final String GROUP_IS_PUBLIC = "isPublic";
    public static final String GROUP_IS_SHARED = "isShared";
    public static final String GROUP_CREATED = "createdOn";
    public static final String GROUP_UPDATED = "updatedOn";
    public static final String GROUP_IS_UPLOADED = "isUploaded";
    public static final String GROUP_IS_CONTACTS_UPLOADED = "isContactsUploaded";
    public static final String GROUP_ORDINAL = "groupOrdinal";
    public static final String GROUP_CONTACTS_COUNT = "contactCount";
    public static final String GROUP_COLOR = "groupColor";



    /**
     * Membership rows link a group's groupId to a contact's CircleBack contactId (text), not to
     * the local _id; isUploaded is 1 or 0 depending on network availability when the row was
     * inserted.
     */
    public static final String GROUP_CONTACTS_TABLE = "groupContacts";
    public static final String GROUPCONTACT_RECORD_ID = "_id";
    public static final String GROUPCONTACT_GROUP_ID = "groupId";
    public static final String GROUPCONTACT_CONTACT_ID = "contactId";
    public static final String GROUPCONTACT_IS_UPLOADED = "isUploaded";


    /**
     * Share recipients per group, identified by email plus groupId; isAccepted and isAdminId hold
     * 1/0.
     */
    public static final String GROUP_SHARE_TABLE = "groupShare";
    public static final String GROUPSHARE_RECORD_ID = "_id";
    public static final String GROUPSHARE_EMAIL = "email";
    public static final String GROUPSHARE_IS_ACCEPTED = "isAccepted";
    public static final String GROUPSHARE_IS_ADMIN = "isAdminId";
    public static final String GROUPSHARE_GROUP_ID = "groupId";


    /**
     * The nabu table maps a raw contact id to an external source id, a version string, a photo
     * version and a NABU_STATUS_CODE value.
     */
    public static final String NABU_TABLE_NAME = "nabu";
    public static final String NABU_STATUS = "nabuStatus";

    public static final String NABU_PHOTO_STATUS = "photoStatus";



    /**
     * Indexes on contactId and externalSourceId serve the lookups by CircleBack id and by external
     * source id that most methods here perform.
     */
    public static final String CREATE_INDEX_CB_ID = "create index index_cb_id on contacts(" + CONTACTS_CB_ID + ");";
    public static final String CREATE_INDEX_EXT_ID = "create index index_ext_id on contacts(" + CONTACTS_EXT_ID + ");";

    public static final String CREATE_INDEX_SUGGESTION_COUNT = "create index index_suggestion_count on contacts(" + CONTACTS_SUGGESTION_COUNT + ");";
    public static final String CREATE_INDEX_SUGGESTION_RANK = "create index index_suggestion_rank on contacts(" + CONTACTS_SUGGESTION_RANK + ");";
    
    /**
     * One index per child table on its contact-id column, matching the per-contact queries in the
     * add*ToContact readers and the per-contact deletes.
     */
    public static final String CREATE_INDEX_JOB_FK = "create index index_job_fk on " + JOB_TABLE + "(" + JOB_CONTACT_ID + ");";
    public static final String CREATE_INDEX_EMAIL_FK = "create index index_email_fk on " + EMAIL_TABLE + "(" + EMAIL_CONTACT_ID + ");";
    public static final String CREATE_INDEX_PHONE_FK = "create index index_phone_fk on " + PHONE_TABLE + "(" + PHONE_CONTACT_ID + ");";
    public static final String CREATE_INDEX_IM_FK = "create index index_im_fk on " + IM_TABLE + "(" + IM_CONTACT_ID + ");";
    public static final String CREATE_INDEX_URL_FK = "create index index_url_fk on " + URL_TABLE + "(" + URL_CONTACT_ID + ");";
    public static final String CREATE_INDEX_NOTE_FK = "create index index_note_fk on " + NOTE_TABLE + "(" + NOTE_CONTACT_ID + ");";
    public static final String CREATE_INDEX_ADDRESS_FK = "create index index_address_fk on " + ADDRESS_TABLE + "(" + ADDRESS_CONTACT_ID + ");";
    public static final String CREATE_INDEX_EXT_FK = "create index index_ext_fk on " + EXT_TABLE + "(" + EXT_CONTACT_ID + ");";
    public static final String CREATE_INDEX_SOCIAL_FK = "create index index_social_fk on " + SOCIAL_TABLE + "(" + SOCIAL_CONTACT_ID + ");";
    public static final String CREATE_INDEX_PROFILE_FK = "create index index_profile_fk on " + PROFILE_TABLE + "(" + PROFILE_CONTACT_ID + ");";

    /**
     * No unique constraint on groupId; addGroup avoids duplicates by calling isGroupExists first
     * and updating instead of inserting.
     */
    public static final String CREATE_TABLE_GROUPS =
            "create table " + GROUP_TABLE + " ("
                    + GROUP_RECORD_ID + " integer primary key autoincrement, "
                    + GROUP_ID + " text, "
                    + GROUP_NAME + " text, "
                    + GROUP_IS_DEFAULT + " integer, "
                    + GROUP_IS_PUBLIC + " integer, "
                    + GROUP_IS_SHARED + " integer, "
                    + GROUP_IS_UPLOADED + " integer, "
                    + GROUP_CONTACTS_COUNT + " integer, "
                    + GROUP_COLOR + " text, "
                    + GROUP_CREATED + " text, "
                    + GROUP_UPDATED + " text, "
                    + GROUP_IS_CONTACTS_UPLOADED + " integer, "
                    + GROUP_ORDINAL + " integer"
                    + ");";

    /**
     * No uniqueness on (groupId, contactId); addContactByGroupId and addContactsByGroupId check
     * isGroupContactExist before inserting.
     */
    public static final String CREATE_TABLE_GROUP_CONTACTS =
            "create table " + GROUP_CONTACTS_TABLE + " ("
                    + GROUPCONTACT_RECORD_ID + " integer primary key autoincrement, "
                    + GROUPCONTACT_IS_UPLOADED + " integer, "
                    + GROUPCONTACT_GROUP_ID + " text, "
                    + GROUPCONTACT_CONTACT_ID + " text"
                    + ");";

    /**
     * No uniqueness on (email, groupId); addRecipientByGroupId queries for the pair and then
     * updates or inserts.
     */
    public static final String CREATE_TABLE_GROUP_SHARE =
            "create table " + GROUP_SHARE_TABLE + " ("
                    + GROUPSHARE_RECORD_ID + " integer primary key autoincrement, "
                    + GROUPSHARE_EMAIL + " text, "
                    + GROUPSHARE_GROUP_ID + " text, "
                    + GROUPSHARE_IS_ACCEPTED + " integer, "
                    + GROUPSHARE_IS_ADMIN + " integer "
                    + ");";

    /**
     * contactId has no unique constraint, so upsertContact decides between update and insert with
     * isContactExists, and getContactLocalID takes the first match ordered by first name.
     */
    public static final String CREATE_TABLE_CONTACTS =
            "create table " + CONTACTS_TABLE_NAME + " ("
                    + CONTACTS_ID + " integer primary key autoincrement, "
                    + CONTACTS_CB_ID + " text, "
                    + CONTACTS_EXT_ID + " text, "
                    + CONTACTS_USER_ID + " text, "
                    + CREATED_DATE + " long,  "
                    + UPDATED_DATE + " long,  "

                    + CONTACTS_SEARCH_KEY + " text, "
                    + CONTACTS_FIRST_NAME + " text, "
                    + CONTACTS_LAST_NAME + " text, "
                    + CONTACTS_ORGANIZATION + " text, "
                    + CONTACTS_TITLE + " text, "
                    + CONTACTS_SORT_KEY_FIRST + " text, "
                    + CONTACTS_SORT_KEY_LAST + " text, "

                    + CONTACTS_SUGGESTION_COUNT + " integer, "
                    + CONTACTS_SUGGESTION_RANK + " real, "


                    + CONTACTS_IS_MINE + " integer, "
                    + CONTACTS_IS_ARCHIVE + " integer, "
                    + CONTACTS_IS_EMAIL_SCAN + " integer, "
                    + CONTACTS_IS_SHARED + " integer, "
                    + CONTACTS_IS_SCANNED + " integer, "
                    + CONTACTS_IS_FAVORITE + " integer, "
            
                    + CONTACTS_IS_DUPLICATE + " integer, "
                    + CONTACTS_IS_UPLOADED + " integer, "
                    + CONTACTS_IS_UNMERGEABLE + " integer, "
                    + CONTACTS_IS_MANUAL_MERGED + " integer, "

                    + CONTACTS_SUGGESTION_SORT_DATE + " long, "
                    + CONTACTS_PHOTO_ID + " text, "
                    + CONTACTS_PHOTO_URL + " text"
                    + ");";

    /**
     * nabuStatus defaults to 0, which is NABU_STATUS_CODE.NEW, so addNabuContact gets status NEW
     * without putting it explicitly.
     */
    public static final String CREATE_TABLE_NABU =
            "create table " + NABU_TABLE_NAME + " ("
                    + CONTACTS_ID + " integer primary key autoincrement, "
                    + CONTACTS_RAW_ID + " integer not null, "
                    + CONTACTS_EXT_ID + " text not null, "
                    + CONTACTS_VERSION + " text not null, "

                    + CONTACTS_PHOTO_ID + " integer, "
                    + NABU_PHOTO_STATUS + " integer,"

                    + NABU_STATUS + " integer default 0"
                    + ");";

    /**
     * Each child table holds an integer contact id pointing at contacts._id plus a free-text
     * sources column that the write methods here leave unset.
     */
    public static final String CREATE_TABLE_JOB =
            "create table " + JOB_TABLE + " ("
                    + JOB_ID + " integer primary key autoincrement, "
                    + JOB_CONTACT_ID + " integer, "
                    + JOB_TYPE + " text, "
                    + JOB_TITLE + " text, "
                    + JOB_ORG + " text, "
                    + JOB_IS_PRIMARY + " integer, "
                    + JOB_SOURCES + " text"
                    + ");";

    public static final String CREATE_TABLE_EMAIL =
            "create table " + EMAIL_TABLE + " ("
                    + EMAIL_ID + " integer primary key autoincrement, "
                    + EMAIL_CONTACT_ID + " integer, "
                    + EMAIL_TYPE + " text, "
                    + EMAIL_VALUE + " text, "
                    + EMAIL_SOURCES + " text"
                    + ");";

    public static final String CREATE_TABLE_PHONE =
            "create table " + PHONE_TABLE + " ("
                    + PHONE_ID + " integer primary key autoincrement, "
                    + PHONE_CONTACT_ID + " integer, "
                    + PHONE_TYPE + " text, "
                    + PHONE_VALUE + " text, "
                    + PHONE_SOURCES + " text"
                    + ");";

    public static final String CREATE_TABLE_IM =
            "create table " + IM_TABLE + " ("
                    + IM_ID + " integer primary key autoincrement, "
                    + IM_CONTACT_ID + " integer, "
                    + IM_TYPE + " text, "
                    + IM_VALUE + " text, "
                    + IM_SOURCES + " text"
                    + ");";

    public static final String CREATE_TABLE_URL =
            "create table " + URL_TABLE + " ("
                    + URL_ID + " integer primary key autoincrement, "
                    + URL_CONTACT_ID + " integer, "
                    + URL_TYPE + " text, "
                    + URL_VALUE + " text, "
                    + URL_SOURCES + " text"
                    + ");";

    public static final String CREATE_TABLE_NOTE =
            "create table " + NOTE_TABLE + " ("
                    + NOTE_ID + " integer primary key autoincrement, "
                    + NOTE_CONTACT_ID + " integer, "
                    + NOTE_TYPE + " text, "
                    + NOTE_VALUE + " text, "
                    + NOTE_SOURCES + " text"
                    + ");";

    public static final String CREATE_TABLE_ADDRESS =
            "create table " + ADDRESS_TABLE + " ("
                    + ADDRESS_ID + " integer primary key autoincrement, "
                    + ADDRESS_CONTACT_ID + " integer, "
                    + ADDRESS_TYPE + " text, "
                    + ADDRESS_LINE1 + " text, "
                    + ADDRESS_LINE2 + " text, "
                    + ADDRESS_CITY + " text, "
                    + ADDRESS_STATE + " text, "
                    + ADDRESS_ZIP + " text, "
                    + ADDRESS_COUNTRY + " text, "
                    + ADDRESS_GEO + " text, "
                    + ADDRESS_SOURCES + " text"
                    + ");";

    public static final String CREATE_TABLE_EXT =
            "create table " + EXT_TABLE + " ("
                    + EXT_ID + " integer primary key autoincrement, "
                    + EXT_CONTACT_ID + " integer, "
                    + EXT_SID + " text, "
                    + EXT_CTX + " text"
                    + ");";

    public static final String CREATE_TABLE_SOCIAL =
            "create table " + SOCIAL_TABLE + " ("
                    + SOCIAL_ID + " integer primary key autoincrement, "
                    + SOCIAL_CONTACT_ID + " integer, "
                    + SOCIAL_TYPE + " text, "
                    + SOCIAL_VALUE + " text, "
                    + SOCIAL_SOURCES + " text"
                    + ");";

    /**
     * Birth date parts are integers; addProfileToContact reads them with getInt and
     * updateProfileForContact writes the bean's birthDay, birthMonth and birthYear.
     */
    public static final String CREATE_TABLE_PROFILE =
            "create table " + PROFILE_TABLE + " ("
                    + PROFILE_ID + " integer primary key autoincrement, "
                    + PROFILE_CONTACT_ID + " integer, "
                    + PROFILE_BIRTH_DATE + " integer, "
                    + PROFILE_BIRTH_MONTH + " integer, "
                    + PROFILE_BIRTH_YEAR + " integer, "
                    + PROFILE_SOURCES + " text"
                    + ");";

    /**
     * Status cycle of a nabu row: inserted NEW through the column default, set UPDATED or
     * UNCHANGED by processNabuContact, UNPROCESSED by prepareForNabuProcess, DELETED by
     * nabuMarkUnprocessedForDeletion, and SYNCED by nabuSyncComplete.
     */
    public static class NABU_STATUS_CODE {
        public static final int NEW = 0;
        public static final int UPDATED = 1;
        public static final int DELETED = 2;
        public static final int UNCHANGED = 3;
        public static final int SYNCED = 4;
        public static final int UNPROCESSED = 5;
    }

    public static class SIQUPDATE_SORT_ORDER {
        public static final int NAME = 0;
        public static final int RECENCY = 1;
    }

    /**
     * Database name.
     */
    private static final String DATABASE_NAME = "circleback.db";

    /**
     * Defined current DB version.
     */
    private static final int DB_VERSION = 4;

    /**
     * Instance of DB manager.
     */
    private CBDbSQLiteOpenHelper dbHelper;

    /**
     * The single shared instance, created on the first getInstance() call or replaced by
     * resetInstance(); every static helper reaches the database through it.
     */
    private static CBData _instance;

    /**
     * Static getter to retrieve a single instance of {@link CBData}.
     * <br/>
     * The instance of {@link CBData} is guaranteed to be instantiated.
     *
     * @return The instance of {@link CBData}
     */
    public static CBData getInstance() {
        // Lazy creation: the first caller builds the instance from the application context, and
        // later callers get the same object until resetInstance swaps it.
        if (_instance == null) {
            resetInstance();
        }

        return _instance;
    }

    /**
     * Initiates a fresh DB manager.
     */
    public static void resetInstance() {
        // Later getInstance() calls return the new object; code still holding the previous CBData
        // keeps using that object's helper.
        _instance = new CBData(CBApplication.context());
    }

    public CBData(final Context context) {
        try {
            // The helper is assigned before the database is opened, so even when opening fails
            // with a locked database the instance still has a helper and later calls can retry.
            dbHelper = new CBDbSQLiteOpenHelper(context, DATABASE_NAME, null, DB_VERSION);
            // Opening once here runs onCreate or onUpgrade at construction time instead of on the
            // first real query; the handle is closed right away.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.close();
        }catch (SQLiteDatabaseLockedException e){
            e.printStackTrace();
        }
    }

    /**
     * This function will return an instance of a SQLiteDatabase. It is SUGGESTED that you use
     * <strong> raw </strong> SQL statements and use ? for variables that are packed from
     * <code>String[]</code>.
     *
     * @return A SQLite database to add data to.
     */
    public static SQLiteDatabase getDB() {
        // Returns the writable database of the shared instance's helper for callers that run raw
        // SQL.
        return getInstance().dbHelper.getWritableDatabase();
    }

    /**
     * Used to get the corresponding raw contactId for a
     * specified external source id
     * @param esid id from external source
     * @return raw contact id or 0 if not found
     */
    public static int getNabuRawid(String esid)
    {
        // Looks up a nabu row by external source id and returns its raw contact id; when several
        // rows share the esid, the first one SQLite returns wins.
        Cursor cursor = null;
        try {
            SQLiteDatabase db = CBData.getInstance().dbHelper.getWritableDatabase();

            cursor = db.query(NABU_TABLE_NAME, new String[]{CONTACTS_RAW_ID},
                    CONTACTS_EXT_ID + " = ?", new String[]{esid}, null, null, null);

            // A missing esid yields 0, so callers cannot tell that apart from a stored raw id of
            // 0.
            if (!cursor.moveToFirst()) return 0;

            int Col = cursor.getColumnIndex(CONTACTS_RAW_ID);
            return (cursor.getInt(Col));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * This gets the default contact selected by the user (i.e. MyContact)
     *
     * @return The default contact
     */
    public static CBContactBean getMyContact() {
        // getMyContactRawID returns -1 when no row has the own-contact flag set, which becomes
        // null here.
        int rawID = getInstance().getMyContactRawID();
        if (rawID < 0) {
            return null;
        }
        // Builds the full bean for the own contact with the same per-table reads as any other
        // contact.
        return getContact(rawID);
    }

    /**
     * Get a single contact from its CircleBack id
     *
     * @return A CircleBack Contact Bean
     */
    public static CBContactBean getContact(String cbId) {
        // Translates the CircleBack id to the local _id; -1 (not found) returns null instead of an
        // empty bean.
        int rawID = getInstance().getContactLocalID(cbId);
        if (rawID < 0) {
            return null;
        }
        return getContact(rawID);
    }

    /**
     * Get a single contact
     *
     * @param contactRawId The local ID of the contact to get
     * @return A CircleBack Contact Bean
     */
    public static CBContactBean getContact(int contactRawId) {
        // Runs ten separate queries, one per table, all keyed by the local _id. If no contacts row
        // exists, the bean keeps its defaults and each list field stays null, because every reader
        // creates its list only when it sees a first row.
        CBContactBean c = new CBContactBean();
        // Add all information
        addBaseContact(c, contactRawId);
        addJobsToContact(c, contactRawId);
        addEmailsToContact(c, contactRawId);
        addPhonesToContact(c, contactRawId);
        addImsToContact(c, contactRawId);
        addUrlsToContact(c, contactRawId);
        addNotesToContact(c, contactRawId);
        addAddresesToContact(c, contactRawId);
        addSocialsToContact(c, contactRawId);
        addProfileToContact(c, contactRawId);
        return c;
    }

    /**
     * Gets a contact photo from the specified circleback id
     *
     * @param contactRawId the id of the contact
     * @return the photo id and url
     */
    public static CBContactImageBean getContactPhoto(final String contactRawId) {
        // Resolves the CircleBack id to a local id and returns null when it is unknown, unlike the
        // int overload, which returns a bean even for a missing row.
        final int id = getInstance().getContactLocalID(contactRawId);
        if (id < 0) {
            return null;
        }
        return getContactPhoto(id);
    }

    /**
     * Add the base (flat and raw data to a Contact Bean)
     *
     * @param c             The Contact Bean to add
     * @param contactRawID  The rawID of the Contact
     */
    private static void addBaseContact(CBContactBean c, int contactRawID) {
        // Copies the flat columns of one contacts row into the bean; updatedOn, organization,
        // title and the sort keys are not read back.
        SQLiteDatabase db = CBData.getInstance().dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME,
                    null,   // all columns
                    CONTACTS_ID + " = ?", new String[]{String.valueOf(contactRawID)},
                    null, null, null);

            // If no row has this _id, the bean is left untouched.
            if (cursor.moveToFirst()) {
                // contactId comes from the CircleBack id column and requestId from
                // externalSourceId, the reverse of what upsertContact writes.
                c.contactId = cursor.getString(cursor.getColumnIndex(CONTACTS_CB_ID));
                c.requestId = cursor.getString(cursor.getColumnIndex(CONTACTS_EXT_ID));

                // createdOn becomes the decimal text of the stored long, e.g. a stored 1500 gives
                // "1500", not the date format it was written from.
                c.createdOn = String.valueOf(cursor.getLong(cursor.getColumnIndex(CREATED_DATE)));

                // Each flag is true only when the stored integer equals 1; upsertContact writes 1
                // or 0.
                c.iAmMe = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_MINE)) == 1;
                c.isArchive = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_ARCHIVE)) == 1;
                c.isEmailScanContact = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_EMAIL_SCAN)) == 1;
                c.isSharedContact = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_SHARED)) == 1;
                c.isScanned = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_SCANNED)) == 1;
            
                c.isFavorite = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_FAVORITE)) == 1;
                c.isDuplicateInSource = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_DUPLICATE)) == 1;
                c.isUploaded = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_UPLOADED)) == 1;

                c.isUnmergeable = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_UNMERGEABLE)) == 1;
                c.isManuallyMerged = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_MANUAL_MERGED)) == 1;
                
                c.userId = cursor.getString(
                        cursor.getColumnIndex(CONTACTS_USER_ID));
                c.imageUri = cursor.getString(
                        cursor.getColumnIndex(CONTACTS_PHOTO_URL));

                // Null names become empty strings so callers can concatenate them, matching the
                // normalization upsertContact applies before writing.
                c.firstName = cursor.getString(
                        cursor.getColumnIndex(CONTACTS_FIRST_NAME));
                if (c.firstName == null) {
                    c.firstName = "";
                }
                c.lastName = cursor.getString(
                        cursor.getColumnIndex(CONTACTS_LAST_NAME));
                if (c.lastName == null) {
                    c.lastName = "";
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Add the jobs to a Contact Bean
     *
     * @param c             The Contact Bean to add
     * @param contactRawId  The ID of the Contact
     */
    private static void addJobsToContact(CBContactBean c, int contactRawId) {
        // Reads all job rows for the contact; the list is created on the first row, so a contact
        // with no jobs keeps c.jobs null.
        SQLiteDatabase db = CBData.getInstance().dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(JOB_TABLE,
                    null,   // all columns
                    JOB_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRawId)},
                    null, null, null);
            while (cursor.moveToNext()) {
                if (c.jobs == null) {
                    c.jobs = new ArrayList<CBContactJobBean>();
                }

                CBContactJobBean job = new CBContactJobBean();
                job.title = cursor.getString(
                        cursor.getColumnIndex(JOB_TITLE));
                job.organization = cursor.getString(
                        cursor.getColumnIndex(JOB_ORG));
                // Only title, organization and the primary flag are read; jobType is not loaded.
                job.isPrimary = cursor.getInt(
                        cursor.getColumnIndex(JOB_IS_PRIMARY)) == 1;
                c.jobs.add(job);

            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Add the addresses to a Contact Bean
     *
     * @param c             The Contact Bean to add
     * @param contactRawId  The ID of the Contact
     */
    private static void addAddresesToContact(CBContactBean c, int contactRawId) {
        // Rebuilds every address row of the contact; c.addresses stays null when there are none.
        SQLiteDatabase db = CBData.getInstance().dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(ADDRESS_TABLE,
                    null,   // all columns
                    ADDRESS_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRawId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                if (c.addresses == null) {
                    c.addresses = new ArrayList<CBAddressBean>();
                }

                CBAddressBean add = new CBAddressBean();
                add.type = cursor.getString(cursor.getColumnIndex(ADDRESS_TYPE));
                add.address1 = cursor.getString(cursor.getColumnIndex(ADDRESS_LINE1));
                add.address2 = cursor.getString(cursor.getColumnIndex(ADDRESS_LINE2));
                add.city = cursor.getString(cursor.getColumnIndex(ADDRESS_CITY));
                add.stateOrProvince = cursor.getString(cursor.getColumnIndex(ADDRESS_STATE));
                add.postalCode = cursor.getString(cursor.getColumnIndex(ADDRESS_ZIP));
                add.countryName = cursor.getString(cursor.getColumnIndex(ADDRESS_COUNTRY));
                // The geo value is read but not used
                cursor.getString(cursor.getColumnIndex(ADDRESS_GEO));
                c.addresses.add(add);

            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
    
    /**
     * Add the socials to a Contact Bean
     *
     * @param c             The Contact Bean to add
     * @param contactRawId  The ID of the Contact
     */
    private static void addSocialsToContact(CBContactBean c, int contactRawId) {
        // Rebuilds social profiles; profileType and url come from the type and value columns.
        SQLiteDatabase db = CBData.getInstance().dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(SOCIAL_TABLE,
                    null,   // all columns
                    SOCIAL_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRawId)},
                    null, null, null);
            while (cursor.moveToNext()) {
                if (c.socialProfiles == null) {
                    c.socialProfiles = new ArrayList<CBSocialProfileBean>();
                }

                CBSocialProfileBean soc = new CBSocialProfileBean();
                soc.profileType = cursor.getString(
                        cursor.getColumnIndex(SOCIAL_TYPE));
                soc.url = cursor.getString(
                        cursor.getColumnIndex(SOCIAL_VALUE));
                c.socialProfiles.add(soc);

            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }



    /**
     * Add the emails to a Contact Bean
     *
     * @param c             The Contact Bean to add
     * @param contactRawId  The ID of the Contact
     */
    private static void addEmailsToContact(CBContactBean c, int contactRawId) {
        // Rebuilds the contact's emails in whatever order SQLite returns the rows; no ORDER BY is
        // given.
        SQLiteDatabase db = CBData.getInstance().dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(EMAIL_TABLE,
                    null,   // all columns
                    EMAIL_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRawId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                if (c.emails == null) {
                    c.emails = new ArrayList<CBEmailBean>();
                }

                CBEmailBean email = new CBEmailBean();
                email.type = cursor.getString(
                        cursor.getColumnIndex(EMAIL_TYPE));
                email.value = cursor.getString(
                        cursor.getColumnIndex(EMAIL_VALUE));
                c.emails.add(email);
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Add the profile info to a Contact Bean
     *
     * @param c             The Contact Bean to add
     * @param contactRawId  The ID of the Contact
     */
    private static void addProfileToContact(CBContactBean c, int contactRawId) {
        // Only the first profile row is read; updateProfileForContact keeps at most one per
        // contact. An existing c.profile object is reused and overwritten.
        SQLiteDatabase db = CBData.getInstance().dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(PROFILE_TABLE,
                    null,   // all columns
                    PROFILE_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRawId)},
                    null, null, null);

            if (cursor.moveToFirst()) {
                if (c.profile == null) {
                    c.profile = new CBProfileBean();
                }

                c.profile.birthDay = cursor.getInt(
                        cursor.getColumnIndex(PROFILE_BIRTH_DATE));
                c.profile.birthMonth = cursor.getInt(
                        cursor.getColumnIndex(PROFILE_BIRTH_MONTH));
                c.profile.birthYear = cursor.getInt(
                        cursor.getColumnIndex(PROFILE_BIRTH_YEAR));

                // This source is not used currently
                String source = cursor.getString(
                        cursor.getColumnIndex(PROFILE_SOURCES));

            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Get the contact photo info from the local id
     *
     * @param contactRawID The local id of the contact
     * @return the photo id and URL info
     */
    public static CBContactImageBean getContactPhoto(final int contactRawID) {
        // Returns a non-null bean even when the contact row is missing; its id and URL then stay
        // at their defaults.
        final CBContactImageBean imageBean = new CBContactImageBean();
        addPhotoToContact(imageBean, contactRawID);
        return imageBean;
    }

    /**
     * Add the phones to a Contact Bean
     *
     * @param c             The Contact Bean to add
     * @param contactRawId  The ID of the Contact
     */
    private static void addPhonesToContact(CBContactBean c, int contactRawId) {
        // Rebuilds phones; c.phones stays null when the contact has none.
        SQLiteDatabase db = CBData.getInstance().dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(PHONE_TABLE,
                    null,   // all columns
                    PHONE_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRawId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                if (c.phones == null) {
                    c.phones = new ArrayList<CBPhoneBean>();
                }

                CBPhoneBean phone = new CBPhoneBean();
                phone.type = cursor.getString(
                        cursor.getColumnIndex(PHONE_TYPE));
                phone.value = cursor.getString(
                        cursor.getColumnIndex(PHONE_VALUE));
                c.phones.add(phone);
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Add the URLs to a Contact Bean
     *
     * @param c             The Contact Bean to add
     * @param contactRawId  The ID of the Contact
     */
    private static void addUrlsToContact(CBContactBean c, int contactRawId) {
        // Rebuilds URLs; c.urls stays null when the contact has none.
        SQLiteDatabase db = CBData.getInstance().dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(URL_TABLE,
                    null,   // all columns
                    URL_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRawId)},
                    null, null, null);
            while (cursor.moveToNext()) {
                if (c.urls == null) {
                    c.urls = new ArrayList<CBUrlBean>();
                }

                CBUrlBean url = new CBUrlBean();
                url.type = cursor.getString(
                        cursor.getColumnIndex(URL_TYPE));
                url.value = cursor.getString(
                        cursor.getColumnIndex(URL_VALUE));
                c.urls.add(url);
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Add the IMs to a Contact Bean
     *
     * @param c             The Contact Bean to add
     * @param contactRawId  The ID of the Contact
     */
    private static void addImsToContact(CBContactBean c, int contactRawId) {
        // Rebuilds IMs from the ims table, filtered on that table's "phoneContactId" column.
        SQLiteDatabase db = CBData.getInstance().dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(IM_TABLE,
                    null,   // all columns
                    IM_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRawId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                if (c.ims == null) {
                    c.ims = new ArrayList<CBImBean>();
                }

                CBImBean im = new CBImBean();
                im.type = cursor.getString(
                        cursor.getColumnIndex(IM_TYPE));
                im.value = cursor.getString(
                        cursor.getColumnIndex(IM_VALUE));
                c.ims.add(im);
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Add the Notes to a Contact Bean
     *
     * @param c             The Contact Bean to add
     * @param contactRawId  The ID of the Contact
     */
    private static void addNotesToContact(CBContactBean c, int contactRawId) {
        // Rebuilds notes; c.notes stays null when the contact has none.
        SQLiteDatabase db = CBData.getInstance().dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(NOTE_TABLE,
                    null,   // all columns
                    NOTE_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRawId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                if (c.notes == null) {
                    c.notes = new ArrayList<CBNoteBean>();
                }

                CBNoteBean note = new CBNoteBean();
                note.type = cursor.getString(
                        cursor.getColumnIndex(NOTE_TYPE));
                note.value = cursor.getString(
                        cursor.getColumnIndex(NOTE_VALUE));
                c.notes.add(note);

            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Reads photoId and photoUrl from the contacts row with the given local _id; a missing row
     * leaves both fields untouched.
     */
    private static void addPhotoToContact(final CBContactImageBean imageBean, final int contactRawID) {
        final SQLiteDatabase db = CBData.getInstance().dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME,
                    null,   // all columns
                    CONTACTS_ID + " = ?", new String[]{String.valueOf(contactRawID)},
                    null, null, null);

            if (cursor.moveToFirst()) {
                imageBean.contactImageId = cursor.getString(
                        cursor.getColumnIndex(CONTACTS_PHOTO_ID));
                imageBean.accessUrl = cursor.getString(
                        cursor.getColumnIndex(CONTACTS_PHOTO_URL));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Uses the Cursor approach to get a bean list of contacts
     * <p/>
     * @return a Cursor of the indices beans
     */
    public static Cursor getAllContactIndicesCursor() {
        // Unfiltered, unordered cursor over every contacts row with the listed columns; the caller
        // owns it and must close it.
        SQLiteDatabase db = CBData.getInstance().dbHelper.getWritableDatabase();
        return db.query(CONTACTS_TABLE_NAME,
                new String[]{CONTACTS_FIRST_NAME, CONTACTS_LAST_NAME,
                        CONTACTS_ORGANIZATION, CONTACTS_ID, CONTACTS_CB_ID, CONTACTS_EXT_ID,
                        CONTACTS_IS_MANUAL_MERGED}, null, null, null, null, null);
    }

    /**
     * Asserts if the contact stored in the local database was created by
     * a business card map or not
     * <p/>
     * @param contactId the local id of the contact
     * @return boolean that states if it was created by business card mapping
     *         or not
     */
    public static boolean isBusinessCardContact(final int contactId) {
        // Scans every ext row for the contact and returns true if any context equals
        // "BusinessCardScan" ignoring case; no ext rows gives false.
        final SQLiteDatabase db = CBData.getInstance().dbHelper.getWritableDatabase();
        Cursor cursor = null;
        boolean businessCardMapped = false;
        try {
            cursor = db.query(EXT_TABLE,
                    null,   // all columns
                    EXT_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                String ctx = cursor.getString(
                        cursor.getColumnIndex(EXT_CTX));
                if (ctx.equalsIgnoreCase("BusinessCardScan")) {
                    businessCardMapped = true;
                }

            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return businessCardMapped;
    }


    /**
     * Records a raw contact from Nabu in the nabu table. A new raw contact is added, an existing
     * one is updated and marked unchanged or updated depending on its version.
     * <p/>
     * @param rawContactId Raw contact id received from Nabu
     * @param esid External source id of the contact
     * @param version Contact version
     * @return true if the version differs from the stored one, false if equal or empty
     */
    public boolean processNabuContact(long rawContactId, String esid, String version) {
        // An empty version returns false before touching the table, so neither an insert nor a
        // status change happens.
        if (version.isEmpty()) {
            return false;
        }

        // getNabuVersion has three outcomes: null when no row exists (insert), "" when a row
        // exists but is not UNPROCESSED, or the stored version when it is UNPROCESSED.
        String existingVersion = getNabuVersion(rawContactId);

        if (existingVersion == null) {
            addNabuContact(rawContactId, esid, version);
        } else {
            // Example: stored "7" with status UNPROCESSED and incoming "7" gives UNCHANGED and
            // false; incoming "8" gives UPDATED and true. A row still marked SYNCED yields "", so
            // any non-empty version is stored as UPDATED.
            updateNabuContact(rawContactId, esid, version,
                    existingVersion.equals(version) ? NABU_STATUS_CODE.UNCHANGED : NABU_STATUS_CODE.UPDATED);
        }

        // For a newly inserted row existingVersion is null, and version.equals(null) is false, so
        // new contacts report true.
        return !version.equals(existingVersion);
    }

    /**
     * Prepares the nabu table for a nabu sync operation.
     * <p/>
     * Every entry whose status is neither new nor updated is marked as unprocessed (5).
     * <p/>
     * @return boolean that states if the update succeeded or not
     */
    public boolean prepareForNabuProcess() {
        // Starts a sync pass by assuming every settled entry (UNCHANGED, SYNCED, DELETED, or
        // already UNPROCESSED) is gone until processNabuContact sees it again; NEW and UPDATED
        // rows keep their status so their pending change is not lost.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues packer = new ContentValues();
        boolean success = true;

        //mark all entries except new and updated ones as unprocessed
        packer.put(NABU_STATUS, NABU_STATUS_CODE.UNPROCESSED);
        // Success means a non-negative row count, so a table with no matching rows still reports
        // true.
        success = (db.update(NABU_TABLE_NAME, packer,
                NABU_STATUS + " <> ? AND " + NABU_STATUS + " <> ?",
                new String[]{String.valueOf(NABU_STATUS_CODE.NEW),
                        String.valueOf(NABU_STATUS_CODE.UPDATED)}) >= 0);

        return success;
    }

    /**
     * Gets nabu version for a specific rawID that has an unprocessed status.
     * <p/>
     * @param rawContactId The raw contact id received from Nabu
     * @return The nabu version for a given rawID with an unprocessed status if present
     *         and the empty string if an unprocessed status is not found and a null
     *         pointer if no status information is present at all.
     */
    private String getNabuVersion(long rawContactId) {
        // Returns the version only for an UNPROCESSED row; processNabuContact relies on the
        // null/""/version split to choose insert, forced UPDATED, or a version comparison.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cur = null;

        try {
            cur = db.query(NABU_TABLE_NAME, new String[]{CONTACTS_VERSION,NABU_STATUS}, CONTACTS_RAW_ID + " = ?",
                    new String[]{String.valueOf(rawContactId)}, null, null, null);

            // Only the first row for the raw id is examined.
            if(!cur.moveToFirst()) return null;//no such rawContact

            int status = cur.getInt(cur.getColumnIndex(NABU_STATUS));
            if(status != NABU_STATUS_CODE.UNPROCESSED) return "";//not unprocessed

            return(cur.getString(cur.getColumnIndex(CONTACTS_VERSION)));
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Gets the external source id stored in the nabu table for a raw contact
     * @param rawID The raw contact id
     * @return the external source id, or null if not found
     */
    public String getNabuEsid(long rawID) {
        // Returns the external source id of the first nabu row for the raw id, or null if none.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cur = null;

        try {
            cur = db.query(NABU_TABLE_NAME, new String[]{CONTACTS_EXT_ID}, CONTACTS_RAW_ID + " = ?",
                    new String[]{String.valueOf(rawID)}, null, null, null);

            if(!cur.moveToFirst()) return null;

            String esid = cur.getString(cur.getColumnIndex(CONTACTS_EXT_ID));
            return esid;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

    }

    /**
     * Updates raw contact information found in the nabu table.
     * <p/>
     * @param rawContactId Raw contact id received from Nabu
     * @param esid External source id of the contact
     * @param version Contact version
     * @param nabuStatus Status marker to store for the entry
     * @return boolean that states if the update succeeded
     */
    private boolean updateNabuContact(long rawContactId, String esid, String version, int nabuStatus) {
        // Rewrites esid, version and status on every nabu row with this raw id. Disk I/O and
        // locked-database errors are printed and return false, and zero matching rows still
        // returns true.
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            ContentValues packer = new ContentValues();
            int numRowsAffected;

            packer.put(CONTACTS_EXT_ID, esid);
            packer.put(CONTACTS_VERSION, version);
            packer.put(NABU_STATUS, nabuStatus);

            numRowsAffected = db.update(NABU_TABLE_NAME, packer, CONTACTS_RAW_ID + " = ?",
                    new String[]{String.valueOf(rawContactId)});

            if(numRowsAffected < 0) return false;

            return true;
        } catch (SQLiteDiskIOException | SQLiteDatabaseLockedException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Will add a new raw contact to the nabu table.
     * <p/>
     * @param rawContactId Raw contact id received from Nabu
     * @param esid External source id of the contact
     * @param version Contact version
     * @return boolean that states if the entry has been added (true) or not (false)
     */
    private boolean addNabuContact(long rawContactId, String esid, String version) {

        // Inserts a fresh nabu row with photo version -1 and no explicit status, so the column
        // default marks it NEW.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues packer = new ContentValues();
        long rowID;

        packer.put(CONTACTS_RAW_ID, rawContactId);
        packer.put(CONTACTS_EXT_ID, esid);
        packer.put(CONTACTS_VERSION, version);
        packer.put(CONTACTS_PHOTO_ID, -1);

        rowID = db.insert(NABU_TABLE_NAME, null, packer);

        // SQLiteDatabase.insert returns -1 when the row could not be inserted, which maps to
        // false.
        if (rowID < 0) return false;
        return true;
    }

    /**
     * Delete a local contact that was uploaded to Nabu.
     * <p/>
     * The contact will have to be removed from the
     * nabu table so that future changes to the deleted idea
     * won't be attempted for the contact
     * @param rawID The Nabu raw ID of the contact
     */
    public void deleteNabuContact(long rawID){
        // Removes every nabu row with this raw id; the long is concatenated into the clause rather
        // than bound. A locked database is printed and otherwise ignored.
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            int rowsChanged = db.delete(NABU_TABLE_NAME, CONTACTS_RAW_ID + " = " + rawID, null);
        } catch (SQLiteDatabaseLockedException e){
            e.printStackTrace();
        }
    }

    /**
     * This adds an external source ID (one that has been issued by Nabu) to a device contact
     * that has been uploaded.
     * <p/>
     * @param cbID The Circleback ID of the contact (potentially a brand new contact)
     * @param esID The external source ID of the contact
     * @return int The number of contacts updated
     */
    public int addExternalSourceIdToContact(final String cbID, final String esID) {
        // Sets externalSourceId on every contacts row with this CircleBack id and returns how many
        // rows changed, 0 when none match.
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        ContentValues packer = new ContentValues();
        packer.put(CONTACTS_EXT_ID, esID);
        return database.update(CONTACTS_TABLE_NAME,
                packer,
                CONTACTS_CB_ID + " = ?",
                new String[]{cbID});
    }

    /**
     * This method marks unprocessed entries as deleted. It allows those entries marked
     * deleted (by nabu) to be able to be removed from the nabu table.
     * <p/>
     * @return if the contacts that require marking as deleted were successfully
     * marked as deleted.
     */
    public boolean nabuMarkUnprocessedForDeletion() {
        // Run after all processNabuContact calls of a pass: any row still UNPROCESSED was not
        // reported this time and becomes DELETED, ready for getNabContactsToBeDeleted and
        // nabuSyncComplete.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues packer = new ContentValues();
        boolean success = true;

        //mark all unprocessed entries as deleted
        packer.put(NABU_STATUS, NABU_STATUS_CODE.DELETED);
        success = (db.update(NABU_TABLE_NAME, packer, NABU_STATUS + " = ?",
                new String[]{
                        String.valueOf(NABU_STATUS_CODE.UNPROCESSED)}) >= 0);
        return success;
    }

    /**
     * This method will delete from nabu any entries that has been marked deleted
     * and then mark all entries that are not unchanged as synced. It may be called post
     * successful "nabu sync" contact sync operation.
     * <p/>
     * @return If the operation was successful or not
     */
    public boolean nabuSyncComplete() {
        // The delete must run before the status update; otherwise DELETED rows would first be
        // turned into SYNCED and survive. Example: rows NEW, UPDATED, UNCHANGED, DELETED end as
        // SYNCED, SYNCED, UNCHANGED, and the last one removed.
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            db.delete(NABU_TABLE_NAME, NABU_STATUS + " = ?",
                    new String[]{String.valueOf(NABU_STATUS_CODE.DELETED)});

            ContentValues packer = new ContentValues();

            //mark all entries that are not unchanged as synced
            packer.put(NABU_STATUS, NABU_STATUS_CODE.SYNCED);
            // Any row left UNPROCESSED (if the mark step was skipped) is also turned SYNCED here,
            // since only UNCHANGED is excluded.
            int affected = db.update(NABU_TABLE_NAME, packer, NABU_STATUS + " <> ?",
                    new String[]{
                            String.valueOf(NABU_STATUS_CODE.UNCHANGED)});

            return affected >= 0;
        } catch (SQLiteDatabaseLockedException e){
            e.printStackTrace();
            return false;
        }

    }

    /**
     * This method updates the photo version of a local contact after a new photo
     * has been fetched from Nabu.
     * @param rawID The raw id of the contact
     * @param photoVersion The new photo version from Nabu
     * @return If the operation was successful
     */
    public boolean updatePhotoVersion(long rawID, int photoVersion){
        // Updates the photo version kept in the nabu table's photoId column, not the contacts
        // table; zero matching rows still returns true.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put(CONTACTS_PHOTO_ID, photoVersion);
        int affected = db.update(NABU_TABLE_NAME, vals, CONTACTS_RAW_ID + " = ?",
                new String[]{String.valueOf(rawID)});
        return affected >= 0;
    }

    /**
     * This returns the cursor (table) joining nabu entries with local contacts by external
     * source id, used for photo uploads.
     * @return The table of {rawContactId, externalSourceId, photoId, contactId}
     */
    public Cursor getPhotoUploadCursor(){
        // Inner join on external source id: nabu rows without a matching local contact are absent,
        // and a nabu row matching several contacts appears once per match. The caller closes the
        // cursor.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String query = "SELECT "
                + NABU_TABLE_NAME + "." + CONTACTS_RAW_ID + ", "
                + NABU_TABLE_NAME + "." + CONTACTS_EXT_ID + ", "
                + NABU_TABLE_NAME + "." + CONTACTS_PHOTO_ID + ", "
                + CONTACTS_TABLE_NAME + "." + CONTACTS_CB_ID
                + " FROM " + NABU_TABLE_NAME + ", " + CONTACTS_TABLE_NAME
                + " WHERE "
                + NABU_TABLE_NAME + "." + CONTACTS_EXT_ID + " = "
                + CONTACTS_TABLE_NAME + "." + CONTACTS_EXT_ID;
        return db.rawQuery(query, null);
    }

    /**
     * This creates a list of all entries that are slated for deletion
     * <p/>
     * @return the external source ids of the entries marked deleted
     */
    public List<String> getNabContactsToBeDeleted() {
        // Collects the esids of DELETED rows; this must be called before nabuSyncComplete, which
        // removes those rows.
        List<String> deletedContacts = new ArrayList<String>();

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(NABU_TABLE_NAME,
                    new String[]{CONTACTS_EXT_ID},
                    NABU_STATUS + " = ?",
                    new String[]{String.valueOf(NABU_STATUS_CODE.DELETED)},
                    null, null, null);

            while (cursor.moveToNext()) {
                deletedContacts.add(cursor
                        .getString(cursor.getColumnIndex(CONTACTS_EXT_ID)));
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return deletedContacts;
    }

    /**
     * Counts nabu rows with status DELETED using COUNT(*); returns 0 if the cursor is empty.
     */
    public int getNabCountToBeDeleted() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = db.query(NABU_TABLE_NAME,
                    new String[]{"COUNT(*)"},
                    NABU_STATUS + " = ?",
                    new String[]{String.valueOf(NABU_STATUS_CODE.DELETED)},
                    null, null, null);

            if (cursor.moveToFirst()) {
                count = cursor
                        .getInt(0);
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Used to see if the contact in local database needs to
     * be updated with the contact passed
     * @param c contact bean
     * @return true if local contact needs updation, false otherwise
     */
    public boolean isUpdatedContact(final CBContactBean c) {
        // True when a row with this CircleBack id has an older update_date or a different first or
        // last name. Example: stored 1000 vs incoming 2000 gives true; same date but "Ann" vs
        // "Anne" gives true. Under SQL rules a stored NULL name compared with != is not counted as
        // different.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME,
                    null,
                    CONTACTS_CB_ID + " = ? AND ("
                            + UPDATED_DATE + " < ? "
                            + " OR " + CONTACTS_FIRST_NAME + " != ? "
                            + " OR " + CONTACTS_LAST_NAME + " != ? )",
                    new String[]{c.contactId,
                            String.valueOf(CBUtil.getMilliFromDate(c.updatedOn)),
                            c.firstName,
                            c.lastName}, null, null, null);
            return cursor.moveToFirst();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Replaces the shared contacts in the database with a list retrieved from the server
     *
     * @param cs The list of contacts to be saved
     */
    public void upsertSharedContacts(final List<CBContactBean> cs) {
        // Within one transaction, deletes every shared contacts row and then upserts the incoming
        // list. Because shared rows are gone first, each shared contact is re-inserted with a new
        // local _id, unless a non-shared row has the same CircleBack id.
        try {
            final SQLiteDatabase database = this.dbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                database.delete(CONTACTS_TABLE_NAME, CONTACTS_IS_SHARED + "=1", null);
                for (CBContactBean savedContactBean : cs) {
                    // Beans flagged isDeleted are skipped but still counted, so contactsAdded
                    // grows by the full list size.
                    if (!savedContactBean.isDeleted) {
                        upsertContact(savedContactBean, false);
                    }
                    CBContactsManager.contactsAdded += 1;
                }
                // Nested helpers call getWritableDatabase and get the same connection, so their
                // writes join this transaction; an exception before this line makes endTransaction
                // roll everything back.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLiteDatabaseLockedException e){
            e.printStackTrace();
        }
    }

    /**
     * Upsert contacts to the database from a list retrieved from the server
     *
     * @param cs The list of contacts to be added or updated
     */
    public void upsertContacts(final List<CBContactBean> cs) {
        // Same as upsertSharedContacts without the up-front delete: existing rows are matched by
        // CircleBack id and updated or left as is, and new ones are inserted.
        try {
            final SQLiteDatabase database = this.dbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                for (CBContactBean savedContactBean : cs) {
                    if (!savedContactBean.isDeleted) {
                        upsertContact(savedContactBean, false);
                    }
                    CBContactsManager.contactsAdded += 1;
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLiteDatabaseLockedException e){
            e.printStackTrace();
        }
    }

    /**
     * Adds single email
     *
     * @param contactLocalId id of contact
     * @param e email bean
     */
    public void addEmailForContact(int contactLocalId, CBEmailBean e){
        // Inserts one email row for the local id; emailSources is not set.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put(EMAIL_CONTACT_ID, contactLocalId);
        cvs.put(EMAIL_TYPE, e.type);
        cvs.put(EMAIL_VALUE, e.value);
        long eid = db.insert(EMAIL_TABLE,
                null, cvs);
    }

    /**
     * Adds single phone number
     *
     * @param contactLocalId id of contact
     * @param p phone bean
     */
    public void addPhoneForContact(int contactLocalId, CBPhoneBean p){
        // Inserts one phone row for the local id with type and value only.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put(PHONE_CONTACT_ID, contactLocalId);
        cvs.put(PHONE_TYPE, p.type);
        cvs.put(PHONE_VALUE, p.value);
        long pid = db.insert(PHONE_TABLE,
                null, cvs);
    }

    /**
     * Adds single im
     *
     * @param contactLocalId id of contact
     * @param i im bean
     */
    public void addImForContact(int contactLocalId, CBImBean i){
        // Inserts one IM row into the ims table under its "phoneContactId" column.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put(IM_CONTACT_ID, contactLocalId);
        cvs.put(IM_TYPE, i.type);
        cvs.put(IM_VALUE, i.value);
        long iid = db.insert(IM_TABLE,
                null, cvs);
    }

    /**
     * Adds single url
     *
     * @param contactLocalId id of contact
     * @param u url bean
     */
    public void addUrlForContact(int contactLocalId, CBUrlBean u){
        // Inserts one URL row for the local id with type and value only.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put(URL_CONTACT_ID, contactLocalId);
        cvs.put(URL_TYPE, u.type);
        cvs.put(URL_VALUE, u.value);
        long uid = db.insert(URL_TABLE,
                null, cvs);
    }

    /**
     * Null returns false before querying, and the clause also rejects an empty-string id, so ""
     * returns false as well.
     */
    public boolean isContactExists(String cbId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (cbId == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME,
                    new String[]{CONTACTS_CB_ID},
                    CONTACTS_CB_ID + " IS NOT NULL AND "
                            + CONTACTS_CB_ID + " != \"\" AND "
                            + CONTACTS_CB_ID + " = ?", new String[]{cbId},
                    null, null, null);

            return cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds single note
     *
     * @param contactLocalId id of contact
     * @param n note bean
     */
    public void addNoteForContact(int contactLocalId, CBNoteBean n){
        // Inserts one note row for the local id with type and value only.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put(NOTE_CONTACT_ID, contactLocalId);
        cvs.put(NOTE_TYPE, n.type);
        cvs.put(NOTE_VALUE, n.value);
        long nid = db.insert(NOTE_TABLE,
                null, cvs);
    }

    /**
     * Upsert a single contact to the client side database. This will check if an existing contact
     * exists (by contactId) and update or insert as necessary.
     *
     * @param c The contact to add
     */
    public void upsertContact(CBContactBean c, boolean forceUpdate) {
        // A null bean is ignored.
        if (c == null) {
            return;
        }
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cvs = new ContentValues();

        // requestId is stored as externalSourceId; addBaseContact reads it back into requestId.
        cvs.put(CONTACTS_CB_ID, c.contactId);
        cvs.put(CONTACTS_EXT_ID, c.requestId);
        cvs.put(CREATED_DATE, CBUtil.getMilliFromDate(c.createdOn));
        cvs.put(UPDATED_DATE, CBUtil.getMilliFromDate(c.updatedOn));
        cvs.put(CONTACTS_USER_ID, c.userId);
        // Normalizes null names on the caller's bean itself, before the search key, sort keys and
        // isUpdatedContact use them.
        if (c.firstName == null) {
            c.firstName = "";
        }
        if (c.lastName == null) {
            c.lastName = "";
        }
        cvs.put(CONTACTS_FIRST_NAME, c.firstName);
        cvs.put(CONTACTS_LAST_NAME, c.lastName);
        cvs.put(CONTACTS_PHOTO_URL, c.imageUri);
        cvs.put(CONTACTS_SEARCH_KEY, getSearchKeyForContact(c));
        // Sort keys join the names without a separator, e.g. "Ann"+"Lee" gives "AnnLee" and
        // "LeeAnn", lowercased below to "annlee" and "leeann".
        String firstLastName = c.firstName + c.lastName;
        String lastFirstName = c.lastName + c.firstName;


        // Organization and title come only from the primary job chosen by
        // CBUtil.getPrimaryJobIndex; a negative index, a null entry or no jobs all store empty
        // strings.
        if (c.jobs != null && c.jobs.size() > 0) {
            int primaryIndex = CBUtil.getPrimaryJobIndex(c.jobs);
            CBContactJobBean primaryJob = null;
            if (primaryIndex >= 0) {
                primaryJob = c.jobs.get(primaryIndex);
            }
            if (primaryJob != null) {
                if (!CBUtil.isEmpty(primaryJob.organization)) {
                    cvs.put(CONTACTS_ORGANIZATION, primaryJob.organization);
                    // A contact with both names empty sorts by organization: org "Acme" gives both
                    // sort keys "acme". The search key is not changed by this.
                    if (CBUtil.isEmpty(firstLastName)) {
                        firstLastName = primaryJob.organization;
                        lastFirstName = primaryJob.organization;
                    }
                } else {
                    cvs.put(CONTACTS_ORGANIZATION, "");
                }

                if (!CBUtil.isEmpty(primaryJob.title)) {
                    cvs.put(CONTACTS_TITLE, primaryJob.title);
                } else {
                    cvs.put(CONTACTS_TITLE, "");
                }
            }else{
                cvs.put(CONTACTS_ORGANIZATION, "");
                cvs.put(CONTACTS_TITLE, "");
            }
        }else{
            cvs.put(CONTACTS_ORGANIZATION, "");
            cvs.put(CONTACTS_TITLE, "");
        }
        cvs.put(CONTACTS_IS_MINE, c.iAmMe ? 1 : 0);
        cvs.put(CONTACTS_IS_ARCHIVE, c.isArchive ? 1 : 0);
        cvs.put(CONTACTS_IS_SCANNED, c.isScanned ? 1 : 0);
        cvs.put(CONTACTS_IS_EMAIL_SCAN, c.isEmailScanContact ? 1 : 0);
        cvs.put(CONTACTS_IS_SHARED, c.isSharedContact ? 1 : 0);
        cvs.put(CONTACTS_IS_FAVORITE, c.isFavorite ? 1 : 0);
        
        cvs.put(CONTACTS_IS_DUPLICATE, c.isDuplicateInSource ? 1 : 0);
        cvs.put(CONTACTS_IS_UPLOADED, c.isUploaded ? 1 : 0);
        cvs.put(CONTACTS_IS_MANUAL_MERGED, c.isManuallyMerged ? 1 : 0);
        // Sets the manager-wide merged flag whenever a manually merged contact is written;
        // deleteForLogout resets it.
        if(c.isManuallyMerged){
            CBContactsManager.wereContactsMerged = true;
        }
        cvs.put(CONTACTS_IS_UNMERGEABLE, c.isUnmergeable ? 1 : 0);

        cvs.put(CONTACTS_SORT_KEY_FIRST, firstLastName.toLowerCase());
        cvs.put(CONTACTS_SORT_KEY_LAST, lastFirstName.toLowerCase());

        // The same values are used for update and insert, so an updated contact also has its
        // suggestion count reset to 0.
        cvs.put(CONTACTS_SUGGESTION_COUNT, 0);
        
        // An existing row is rewritten only when isUpdatedContact reports a change or forceUpdate
        // is set; otherwise the contacts row is left alone but the child tables below are still
        // replaced.
        if (isContactExists(c.contactId)) {
            if ((isUpdatedContact(c) || forceUpdate)) {
                db.update(CONTACTS_TABLE_NAME,
                        cvs,
                        CONTACTS_CB_ID + " = ?", new String[]{c.contactId});
                // When sync is enabled, records status 2 for this CircleBack id in CBSyncData and
                // asks CBSyncUtils for a sync.
                if (CBPreferences.isSyncEnabled()) {
                    CBSyncData.updateStatus(c.contactId, 2);
                    CBSyncUtils.requestSync();
                }
            }
        } else {
            // New rows request a sync regardless of the sync preference, unlike the update branch.
            db.insert(CONTACTS_TABLE_NAME,
                    null, cvs);
            CBSyncUtils.requestSync();
        }
        // The local _id is read after the write so inserts get their new id; each update* call
        // then deletes that contact's child rows and inserts the bean's list, and a null list just
        // clears the table for the contact.
        final int localId = getContactLocalID(c.contactId);
        updateJobsForContact(localId, c.jobs);
        updateEmailsForContact(localId, c.emails);
        updatePhonesForContact(localId, c.phones);
        updateImsForContact(localId, c.ims);
        updateUrlsForContact(localId, c.urls);
        updateNotesForContact(localId, c.notes);
        updateAddressesForContact(localId, c.addresses);
        updateSocialsForContact(localId, c.socialProfiles);
        updateProfileForContact(localId, c.profile);
    }

    /**
     * Add or update a single job to the client side database. This will delete any existing jobs
     * and add the new list.
     *
     * @param localId The local id of the target contact
     * @param jobs   The list of jobs to add
     */
    public void updateJobsForContact(int localId, ArrayList<CBContactJobBean> jobs) {
        // Deleting comes first, so a null list leaves the contact with no jobs.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete(JOB_TABLE,
                JOB_CONTACT_ID + " = ?", new String[]{String.valueOf(localId)});

        if (jobs == null) {
            return;
        }

        for (CBContactJobBean job : jobs) {
            addJobForContact(localId, job);
        }
    }

    /**
     * Add a single job to the client side database.
     *
     * @param localId The local id of the target contact
     * @param job The job to add
     */
    public void addJobForContact(int localId, CBContactJobBean job) {
        // Stores title, organization and primary flag; job type and sources are not written.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put(JOB_CONTACT_ID, localId);

        cvs.put(JOB_TITLE, job.title);
        cvs.put(JOB_ORG, job.organization);
        cvs.put(JOB_IS_PRIMARY, job.isPrimary ? 1 : 0);

        long jid = db.insert(JOB_TABLE,
                null, cvs);

    }

    /**
     * Delete a single contact from the client side database.
     *
     * @param cbId The id of a contact to delete
     */
    public void deleteContact(String cbId) {
        // Group memberships are removed first, since they are keyed by CircleBack id, and the
        // local id is read before the contacts row is deleted, because after the delete the lookup
        // would return -1.
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            removeContactFromGroup(cbId);
            // For an unknown CircleBack id this becomes "-1", and the child deletes below then
            // target contact id -1.
            final String localId = String.valueOf(getContactLocalID(cbId));
            db.delete(CONTACTS_TABLE_NAME,
                    CONTACTS_CB_ID + " = ?", new String[]{cbId});
            db.delete(JOB_TABLE,
                    JOB_CONTACT_ID + " = ?", new String[]{localId});
            db.delete(EMAIL_TABLE,
                    EMAIL_CONTACT_ID + " = ?", new String[]{localId});
            db.delete(PHONE_TABLE,
                    PHONE_CONTACT_ID + " = ?", new String[]{localId});
            db.delete(IM_TABLE,
                    IM_CONTACT_ID + " = ?", new String[]{localId});
            db.delete(URL_TABLE,
                    URL_CONTACT_ID + " = ?", new String[]{localId});
            db.delete(NOTE_TABLE,
                    NOTE_CONTACT_ID + " = ?", new String[]{localId});
            db.delete(ADDRESS_TABLE,
                    ADDRESS_CONTACT_ID + " = ?", new String[]{localId});
            db.delete(EXT_TABLE,
                    EXT_CONTACT_ID + " = ?", new String[]{localId});
            db.delete(SOCIAL_TABLE,
                    SOCIAL_CONTACT_ID + " = ?", new String[]{localId});
            db.delete(PROFILE_TABLE,
                    PROFILE_CONTACT_ID + " = ?", new String[]{localId});

            // When sync is enabled, records status 3 for this CircleBack id and requests a sync.
            if (CBPreferences.isSyncEnabled()) {
                CBSyncData.updateStatus(cbId, 3);
                CBSyncUtils.requestSync();
            }
            // Without a network connection the id is handed to CBDataManager.saveDeleteId.
            if (!CBUtil.isNetworkAvailable()) {
                CBDataManager.INSTANCE.saveDeleteId(cbId);
            }
        } catch (SQLiteDatabaseLockedException e){
            e.printStackTrace();
        }
    }

    /**
     * Deletes All Contacts From the DB when logged out
     */
    public void deleteAllContacts() {
        // Empties the contact, child and group tables; the nabu and suggestion tables are not
        // touched here, and deleteForLogout clears those separately.
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete(CONTACTS_TABLE_NAME,
                null, null);
        db.delete(JOB_TABLE,
                null, null);
        db.delete(EMAIL_TABLE,
                null, null);
        db.delete(PHONE_TABLE,
                null, null);
        db.delete(IM_TABLE,
                null, null);
        db.delete(URL_TABLE,
                null, null);
        db.delete(NOTE_TABLE,
                null, null);
        db.delete(ADDRESS_TABLE,
                null, null);
        db.delete(EXT_TABLE,
                null, null);
        db.delete(SOCIAL_TABLE,
                null, null);
        db.delete(PROFILE_TABLE,
                null, null);

        db.delete(GROUP_TABLE,
                null, null);
        db.delete(GROUP_CONTACTS_TABLE,
                null, null);
        db.delete(GROUP_SHARE_TABLE,
                null, null);
    }

    /**
     * Replaces the emails of a contact. This will delete any existing emails
     * and add the new list.
     *
     * @param localId The local id of the target contact
     * @param es   The list of emails to add
     */
    public void updateEmailsForContact(int localId, ArrayList<CBEmailBean> es) {
        // Replaces all emails of the local id: delete first, then one addEmailForContact per bean;
        // a null list leaves none.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete(EMAIL_TABLE,
                EMAIL_CONTACT_ID + " = ?", new String[]{String.valueOf(localId)});

        if (es == null) {
            return;
        }

        for (CBEmailBean e : es) {
            addEmailForContact(localId, e);
        }
    }

    /**
     * Replaces the phones of a contact. This will delete any existing phones
     * and add the new list.
     *
     * @param localId The local id of the target contact
     * @param ps   The list of phones to add
     */
    public void updatePhonesForContact(int localId, ArrayList<CBPhoneBean> ps) {
        // Replaces all phones of the local id; a null list leaves the contact with no phones.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete(PHONE_TABLE,
                PHONE_CONTACT_ID + " = ?", new String[]{String.valueOf(localId)});

        if (ps == null) {
            return;
        }

        for (CBPhoneBean p : ps) {
            addPhoneForContact(localId, p);
        }
    }

    /**
     * Used to get cb id given local id
     * @param localId local id
     * @return cb id
     */
    public String getContactID(final int localId) {

        // Reverse of getContactLocalID: returns the CircleBack id stored on the row with this
        // local _id, or null when no row exists.
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME,
                    new String[]{CONTACTS_CB_ID},
                    CONTACTS_ID + " = ?",
                    new String[]{String.valueOf(localId)},
                    null, null, null);

            if (!cursor.moveToFirst()) {
                return null;
            }

            return cursor.getString(cursor.getColumnIndex(CONTACTS_CB_ID));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Replaces the IMs of a contact. This will delete any existing IMs
     * and add the new list.
     *
     * @param localId The local id of the target contact
     * @param ims   The list of IMs to add
     */
    public void updateImsForContact(int localId, ArrayList<CBImBean> ims) {
        // Replaces all IMs of the local id; a null list leaves none.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete(IM_TABLE,
                IM_CONTACT_ID + " = ?", new String[]{String.valueOf(localId)});

        if (ims == null) {
            return;
        }

        for (CBImBean i : ims) {
            addImForContact(localId, i);
        }
    }

    /**
     * Replaces the URLs of a contact. This will delete any existing URLs
     * and add the new list.
     *
     * @param localId The local id of the target contact
     * @param us   The list of URLs to add
     */
    public void updateUrlsForContact(int localId, ArrayList<CBUrlBean> us) {
        // Replaces all URLs of the local id; a null list leaves none.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete(URL_TABLE,
                URL_CONTACT_ID + " = ?", new String[]{String.valueOf(localId)});

        if (us == null) {
            return;
        }

        for (CBUrlBean u : us) {
            addUrlForContact(localId, u);
        }
    }

    /**
     * Replaces the notes of a contact. This will delete any existing notes
     * and add the new list.
     *
     * @param localId The local id of the target contact
     * @param ns   The list of notes to add
     */
    public void updateNotesForContact(int localId, ArrayList<CBNoteBean> ns) {
        // Replaces all notes of the local id; a null list leaves none.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete(NOTE_TABLE,
                NOTE_CONTACT_ID + " = ?", new String[]{String.valueOf(localId)});

        if (ns == null) {
            return;
        }

        for (CBNoteBean n : ns) {
            addNoteForContact(localId, n);
        }
    }

    /**
     * Replaces the addresses of a contact. This will delete any existing addresses
     * and add the new list.
     *
     * @param localId The local id of the target contact
     * @param addrs   The list of addresses to add
     */
    public void updateAddressesForContact(int localId, ArrayList<CBAddressBean> addrs) {
        // Replaces all addresses of the local id; a null list leaves none.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete(ADDRESS_TABLE,
                ADDRESS_CONTACT_ID + " = ?", new String[]{String.valueOf(localId)});

        if (addrs == null) {
            return;
        }

        for (CBAddressBean a : addrs) {
            addAddressForContact(localId, a);
        }
    }

    /**
     * Add a single address to the client side database.
     *
     * @param localId The local id of a contact
     * @param a   The address to add
     */
    public void addAddressForContact(int localId, CBAddressBean a) {
        // Stores the seven address fields; addressGeo and addressSources stay null.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put(ADDRESS_CONTACT_ID, localId);

        cvs.put(ADDRESS_TYPE, a.type);
        cvs.put(ADDRESS_LINE1, a.address1);
        cvs.put(ADDRESS_LINE2, a.address2);
        cvs.put(ADDRESS_CITY, a.city);
        cvs.put(ADDRESS_STATE, a.stateOrProvince);
        cvs.put(ADDRESS_ZIP, a.postalCode);
        cvs.put(ADDRESS_COUNTRY, a.countryName);
        long jid = db.insert(ADDRESS_TABLE,
                null, cvs);

    }

    /**
     * Add or update a social profiles for the contact specified.
     * This will delete any existing social profile information and add the new list.
     *
     * @param localId The local id of a contact
     * @param socials   The list of socials to add
     */
    public void updateSocialsForContact(int localId, ArrayList<CBSocialProfileBean> socials) {
        // Replaces all social profiles of the local id; a null list leaves none.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete(SOCIAL_TABLE,
                SOCIAL_CONTACT_ID + " = ?", new String[]{String.valueOf(localId)});

        if (socials == null) {
            return;
        }

        for (CBSocialProfileBean s : socials) {
            addSocialForContact(localId, s);
        }
    }

    /**
     * Add a social profile for the contact specified.
     *
     * @param localId id of the contact
     * @param s social profile to add
     */
    public void addSocialForContact(int localId, CBSocialProfileBean s) {
        // Stores profileType as the type and url as the value of one social row.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put(SOCIAL_CONTACT_ID, localId);

        cvs.put(SOCIAL_TYPE, s.profileType);
        cvs.put(SOCIAL_VALUE, s.url);
        long jid = db.insert(SOCIAL_TABLE,
                null, cvs);

    }

    /**
     * Add or update a single profile for the specified contact.
     * This will delete any existing profiles and add the new profile.
     *
     * @param localId The local id of a contact
     * @param p   The profile to add
     */
    public void updateProfileForContact(int localId, CBProfileBean p) {
        // Deletes any existing profile row, then inserts one row only when a profile bean is
        // given.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete(PROFILE_TABLE,
                PROFILE_CONTACT_ID + " = ?", new String[]{String.valueOf(localId)});

        if (p == null) {
            return;
        }

        ContentValues cvs = new ContentValues();
        cvs.put(PROFILE_CONTACT_ID, localId);

        cvs.put(PROFILE_BIRTH_DATE, p.birthDay);
        cvs.put(PROFILE_BIRTH_MONTH, p.birthMonth);
        cvs.put(PROFILE_BIRTH_YEAR, p.birthYear);
        long jid = db.insert(PROFILE_TABLE,
                null, cvs);

    }

    /**
     * Returns a search key for a contact. This key will contain
     * the following contact fields:
     *
     * First Name
     * Last Name
     *
     * For any Job:
     *
     * Company
     * Title
     *
     * @param c The contact to map
     * @return A search key
     */
    private String getSearchKeyForContact(CBContactBean c) {
        // Includes every job, not only the primary one. Example: "Ann", "Lee", job "CEO" at "Acme"
        // gives "Ann Lee " then "Ann Lee  CEO Acme", lowercased to "ann lee  ceo acme"; null jobs
        // and null fields are skipped.
        String key = c.firstName + " " + c.lastName + " ";
        if (c.jobs != null) {
            for (CBContactJobBean job : c.jobs) {
                if (job == null) {
                    continue;
                }
                if (job.title != null) {
                    key += " " + job.title;
                }
                if (job.organization != null) {
                    key += " " + job.organization;
                }
            }
        }
        return key.toLowerCase();
    }

    /**
     * A null term lists all rows except the own contact. Otherwise the term is lowercased, single
     * quotes are doubled ("O'Brien" becomes "o''brien") and it is matched anywhere in the search
     * key. An empty term becomes LIKE '%%', which skips rows whose search key is NULL.
     */
    public Cursor searchContacts(String term) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (term == null) {
            term = "";
        } else {
            term = CONTACTS_SEARCH_KEY + " like '%"
                    + term.toLowerCase().replaceAll("'", "''") + "%' AND ";
        }
        term += CONTACTS_IS_MINE + " != 1";

        // A distinct query ordered by the sort key chosen by the contact sort preference; the
        // caller closes the returned cursor.
        return db.query(true, CONTACTS_TABLE_NAME,
                new String[]{CONTACTS_TABLE_NAME + "." + CONTACTS_ID,
                        CONTACTS_IS_FAVORITE, CONTACTS_IS_ARCHIVE,
                        CONTACTS_IS_EMAIL_SCAN, CONTACTS_IS_SHARED,
                        CONTACTS_FIRST_NAME, CONTACTS_LAST_NAME,
                        CONTACTS_ORGANIZATION, CONTACTS_SORT_KEY_FIRST,
                        CONTACTS_PHOTO_URL, CONTACTS_SUGGESTION_COUNT,CONTACTS_CB_ID,CONTACTS_SORT_KEY_LAST},
                term, null, null, null,
                CBPreferences.getContactSortOrder() == 0 ? CONTACTS_SORT_KEY_FIRST : CONTACTS_SORT_KEY_LAST, null);
    }

    /**
     * Returns the local _id for a CircleBack id, or -1. With duplicates the row with the lowest
     * first name wins, and a null id is searched as the text "null" because of String.valueOf.
     */
    public int getContactLocalID(String cbId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME,
                    new String[]{CONTACTS_ID},
                    CONTACTS_CB_ID + " = ?",
                    new String[]{String.valueOf(cbId)},
                    null, null, CONTACTS_FIRST_NAME);
            if (!cursor.moveToFirst()) {
                return -1;
            }
            int x =cursor.getInt(cursor.getColumnIndex(CONTACTS_ID));
            return x;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Finds the local _id of the row flagged as the user's own contact, or -1; if several are
     * flagged, the lowest first name wins.
     */
    private int getMyContactRawID() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME,
                    new String[]{CONTACTS_ID},
                    CONTACTS_IS_MINE + " = ?",
                    new String[]{"1"},
                    null, null, CONTACTS_FIRST_NAME);
            if (!cursor.moveToFirst()) {
                return -1;
            }
            int x = cursor.getInt(cursor.getColumnIndex(CONTACTS_ID));
            return x;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Get the contacts have suggestions from the database.
     *
     * @return List having contacts data.
     */
    public Cursor getContactsForSIQCards() {
        // Contacts with at least one suggestion, ordered by suggestion rank ascending; the
        // projection includes whichever sort key the preference selects.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = db.query(CONTACTS_TABLE_NAME,
                new String[]{
                        CONTACTS_FIRST_NAME, CONTACTS_LAST_NAME,
                        CONTACTS_SUGGESTION_COUNT,
                        CONTACTS_ORGANIZATION, CONTACTS_TITLE,
                        CBPreferences.getContactSortOrder() == 0 ? CONTACTS_SORT_KEY_FIRST : CONTACTS_SORT_KEY_LAST,
                        CONTACTS_SUGGESTION_SORT_DATE,CONTACTS_CB_ID},
                CONTACTS_SUGGESTION_COUNT + " > 0",
                null, null, null, CONTACTS_SUGGESTION_RANK + "");
        return cursor;
    }

    /**
     * One page of the contacts that have suggestions, in suggestion rank order: count rows after
     * the first offset rows (the legacy updates carousel pages through them).
     */
    public Cursor getUpdatedContacts(int offset, int count) {
        // Paging over the same rank-ordered set, with LIMIT and OFFSET bound as strings. Example:
        // offset 20, count 10 returns the 21st to 30th ranked contacts.
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        return db.rawQuery("SELECT " + CONTACTS_CB_ID + ", " + CONTACTS_FIRST_NAME + ", " + CONTACTS_LAST_NAME + ", "
                        + CONTACTS_PHOTO_URL + ", " + CONTACTS_SUGGESTION_COUNT + ", " + CONTACTS_SORT_KEY_FIRST + ", "
                        + CONTACTS_SORT_KEY_LAST + ", " + CONTACTS_SUGGESTION_SORT_DATE + " FROM " + CONTACTS_TABLE_NAME
                        + " WHERE " + CONTACTS_SUGGESTION_COUNT + " > 0 ORDER BY " + CONTACTS_SUGGESTION_RANK
                        + " LIMIT ? OFFSET ?",
                new String[]{String.valueOf(count), String.valueOf(offset)});
    }

    /**
     * Gets a single contact cursor from SIQ table;
     * @return List having contacts data.
     */
    public Cursor getContactForSIQ(final String cbId) {
        // Single-row SIQ view of one contact by CircleBack id; the projection uses the
        // preference-chosen sort key and includes the local _id.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = db.query(CONTACTS_TABLE_NAME,
                new String[]{CONTACTS_FIRST_NAME, CONTACTS_LAST_NAME,
                        CONTACTS_PHOTO_URL,
                        CONTACTS_SUGGESTION_COUNT,
                        CONTACTS_ORGANIZATION,
                        CBPreferences.getContactSortOrder() == 0 ? CONTACTS_SORT_KEY_FIRST : CONTACTS_SORT_KEY_LAST,
                        CONTACTS_SUGGESTION_SORT_DATE, CONTACTS_ID,
                        CONTACTS_TITLE},
                CONTACTS_CB_ID + " = ?",
                new String[]{String.valueOf(cbId)}, null, null, null);
        return cursor;
    }

    /**
     * Updates the photo url, photo id and business card flags of a contact.
     *
     * @param contactData The image info of the contact.
     * @return If the operation was successful
     */
    public boolean updateContactPhotoUrl(CBContactImageBean contactData) {
        // Writes photo URL and id for the contact, and sets both suggestionSortDate and isScanned
        // to 1 when typeOfImage equals "businesscard" ignoring case, otherwise 0; zero matching
        // rows still returns true.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CONTACTS_PHOTO_URL, contactData.accessUrl);
        cv.put(CONTACTS_PHOTO_ID, contactData.contactImageId);
        cv.put(CONTACTS_SUGGESTION_SORT_DATE,
                contactData.typeOfImage.equalsIgnoreCase("businesscard") ? 1 : 0);
        cv.put(CONTACTS_IS_SCANNED,
                contactData.typeOfImage.equalsIgnoreCase("businesscard") ? 1 : 0);
        int rowsChanged = db.update(CONTACTS_TABLE_NAME,
                cv,
                CONTACTS_CB_ID + " = ?", new String[]{contactData.contactId});
        return rowsChanged >= 0;
    }

    /**
     * Gets the photo url for the contact specified
     * @param contactId id of contact
     * @return photo url
     */
    public String getContactPhotoUrl(final int contactId) {

        // Returns the stored photo URL for the local _id, or null when no row exists.
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME,
                    new String[]{CONTACTS_PHOTO_URL},
                    CONTACTS_ID + " = ?",
                    new String[]{String.valueOf(contactId)},
                    null, null, null);

            if (!cursor.moveToFirst()) {
                return null;
            }

            return cursor.getString(cursor.getColumnIndex(CONTACTS_PHOTO_URL));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Checks if image is taken from a business card or not
     * @param contactId id of contact
     * @return true if it is from businesscard, false otherwise
     */
    public boolean isBusinessCardImage(final int contactId) {

        // Reads the business-card flag that updateContactPhotoUrl stores in suggestionSortDate; a
        // missing row gives false.
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME,
                    new String[]{
                            CONTACTS_SUGGESTION_SORT_DATE
                    },
                    CONTACTS_ID + " = ?",
                    new String[]{String.valueOf(contactId)},
                    null, null, null);

            if (!cursor.moveToFirst()) {
                return false;
            }

            return cursor
                    .getLong(cursor
                            .getColumnIndex(CONTACTS_SUGGESTION_SORT_DATE)) == 1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts distinct contacts that have at least one ext row whose context is not "MyContact" and
     * that have a non-empty first name, last name or organization. Contacts with no ext rows are
     * not counted; a contact with both "Android" and "MyContact" rows counts once.
     */
    public int getContactCount() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME + ", " + EXT_TABLE,
                    new String[]{"COUNT(DISTINCT " + CONTACTS_TABLE_NAME + "." + CONTACTS_ID + ")"},
                    "NOT (ifnull(" + CONTACTS_FIRST_NAME + ", '') = '' AND ifnull(" + CONTACTS_LAST_NAME + ", '') ='' AND ifnull(" + CONTACTS_ORGANIZATION + ", '') = '')"
                            + " AND " + CONTACTS_TABLE_NAME + "." + CONTACTS_ID + " = " + EXT_TABLE + "." + EXT_CONTACT_ID
                            + " AND " + EXT_TABLE + "." + EXT_CTX + " != 'MyContact'",
                    null,
                    null, null, null);

            if (!cursor.moveToFirst()) {
                return 0;
            }

            return cursor.getInt(0);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }



    /**
     * Counts rows with isDuplicate = 1; 0 when the cursor is empty.
     */
    public int getAutoMergedContactCount() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME,
                    new String[]{"COUNT(*)"},
                    CONTACTS_IS_DUPLICATE + " = 1",
                    null,
                    null, null, null);

            if (!cursor.moveToFirst()) {
                return 0;
            }

            return cursor.getInt(0);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Rows with isDuplicate = 1, ordered by the preference-chosen sort key; the caller closes the
     * cursor.
     */
    public Cursor getAutoMergedContacts() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        return db.query(CONTACTS_TABLE_NAME,
                new String[]{CONTACTS_ID,CONTACTS_CB_ID, CONTACTS_FIRST_NAME, CONTACTS_LAST_NAME,
                                CONTACTS_ORGANIZATION, CONTACTS_PHOTO_URL, CONTACTS_IS_UNMERGEABLE
                        },
                CONTACTS_IS_DUPLICATE + " = 1",
                null, null, null,
                CBPreferences.getContactSortOrder() == 0 ? CONTACTS_SORT_KEY_FIRST : CONTACTS_SORT_KEY_LAST);
    }


    /**
     * Returns the CircleBack id for the esid specified
     * @param esid esid
     * @return circleback id
     */
    public String getCircleBackIdForEsid(final String esid) {
        // Returns the CircleBack id of the first contacts row with this externalSourceId, or null.
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getWritableDatabase().query(CONTACTS_TABLE_NAME,
                    new String[]{CONTACTS_CB_ID},
                    CONTACTS_EXT_ID + " = ?",
                    new String[]{esid},
                    null, null, null);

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
     * Gets the esid for the phone id specified
     * @param phoneId local contact id
     * @return the esid, or null if not found
     */
    public String getEsidForPhoneId(final int phoneId) {
        // Returns extSid from the first ext row of the local contact, or null when it has none.
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getWritableDatabase()
                    .query(EXT_TABLE,
                            new String[]{EXT_SID},
                            EXT_CONTACT_ID + " = ?",
                            new String[]{String.valueOf(phoneId)},
                            null, null, null);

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
     * Logout cleanup: clears the nabu table, resets the four stored timestamps to 0, empties
     * contacts, children and groups, deletes suggestions, and zeroes the in-memory counters and
     * merged flag in CBContactsManager.
     */
    public void deleteForLogout() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete(NABU_TABLE_NAME, null, null);
        CBPreferences.saveLastContactUpdated(0L);
        CBPreferences.saveLastContactSharedUpdated(0L);
        CBPreferences.saveLastContactImagesUpdated(0L);
        CBPreferences.saveLastBusinessCardImagesUpdated(0L);
        deleteAllContacts();
        CBSuggestionData.deleteAllSuggestions();
        CBContactsManager.contactsWithUpdates = 0;
        CBContactsManager.suggestionsCount = 0;
        CBContactsManager.wereContactsMerged = false;
    }

    /**
     * Builds a duplicate set from the contacts with the given CircleBack ids
     *
     * @return The duplicate set
     */
    public CBDupeSetBean getDupeSet(ArrayList<String> ids) {
        // Runs one query per CircleBack id; ids with no row are skipped, so the set can hold fewer
        // contacts than ids given, in the order of the ids.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        CBDupeSetBean dupeSet = new CBDupeSetBean();

        for(String id : ids) {
            Cursor cursor = null;
            try {
                cursor = db.query(CONTACTS_TABLE_NAME,
                        new String[]{
                                CONTACTS_ID,
                                CONTACTS_CB_ID,
                                CONTACTS_FIRST_NAME,
                                CONTACTS_LAST_NAME,
                                CONTACTS_PHOTO_URL,
                                CONTACTS_PHOTO_ID,
                                CONTACTS_ORGANIZATION,
                                CONTACTS_TITLE},
                        CONTACTS_CB_ID + " = ?",
                        new String[]{String.valueOf(id)},
                        null, null, null);
                if (!cursor.moveToFirst()) {
                    // move right along
                } else {
                    CBDupeContactBean c = new CBDupeContactBean();

                    c.id = cursor.getInt(cursor.getColumnIndex(CONTACTS_ID));
                    c.cbId = cursor.getString(cursor.getColumnIndex(CONTACTS_CB_ID));
                    c.photoURI = cursor.getString(cursor.getColumnIndex(CONTACTS_PHOTO_URL));
                    c.photoID = cursor.getString(cursor.getColumnIndex(CONTACTS_PHOTO_ID));

                    String first = cursor.getString(cursor.getColumnIndex(CONTACTS_FIRST_NAME));
                    first = first == null? "" : first.trim();
                    String last = cursor.getString(cursor.getColumnIndex(CONTACTS_LAST_NAME));
                    last = last == null? "" : last.trim();
                    c.firstName = first;
                    c.lastName = last;
                    // Initials use the first letter of each trimmed, non-empty name, uppercased:
                    // "ann" and "lee" give "AL", only "ann" gives "A".
                    c.initials = (CBUtil.isEmpty(first) ? "" : first.substring(0, 1).toUpperCase())
                            + (CBUtil.isEmpty(last) ? "" : last.substring(0, 1).toUpperCase());
                    // The space is added only when both names are present, so "Ann" alone gives
                    // "Ann" with no trailing space.
                    c.name = first + (CBUtil.isEmpty(first) || CBUtil.isEmpty(last) ? "" : " ") + last;

                    c.organization = cursor.getString(cursor.getColumnIndex(CONTACTS_ORGANIZATION));
                    c.title = cursor.getString(cursor.getColumnIndex(CONTACTS_TITLE));

                    dupeSet.contacts.add(c);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return dupeSet;
    }

    /**
     * Used to see if contact has been manually added to user account or not
     *
     * @param phoneId local contact id
     * @return false if any source context is other than Android, true otherwise
     */
    public boolean checkManualAddStatus(int phoneId) {
        // Returns false on the first ext context that is not "Android" (ignoring case); a contact
        // whose contexts are all "Android", or that has no ext rows, gives true.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(EXT_TABLE,
                    new String[]{EXT_CTX},
                    EXT_CONTACT_ID + " = ?",
                    new String[]{String.valueOf(phoneId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                String ctx = cursor.getString(
                        cursor.getColumnIndex(EXT_CTX));
                if (!ctx.equalsIgnoreCase("Android")) {
                    return false;
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Used to check if contact was manually added by the user
     *
     * @param phoneId local contact id
     * @return true if manually added, false otherwise
     */
    public boolean isUserEntered(int phoneId) {
        // True unless some ext context is neither "UserEntered" nor "BusinessCardScan"; a contact
        // with no ext rows counts as user entered.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        boolean userEntered = true;
        try {
            cursor = db.query(EXT_TABLE,
                    new String[]{EXT_CTX},
                    EXT_CONTACT_ID + " = ?",
                    new String[]{String.valueOf(phoneId)},
                    null,
                    null,
                    null);

            while (cursor.moveToNext()) {
                String ctx = cursor.getString(
                        cursor.getColumnIndex(EXT_CTX));
                if (!ctx.equalsIgnoreCase("UserEntered") && !ctx.equalsIgnoreCase("BusinessCardScan")) {
                    userEntered = false;
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return userEntered;
    }

    /**
     * Every contact except the own contact and rows without a CircleBack id, including archived
     * and shared ones, ordered by the preferred sort key.
     */
    public Cursor getAllContacts() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.query(CONTACTS_TABLE_NAME,
                null,
                CONTACTS_IS_MINE + " != 1 AND " + CONTACTS_CB_ID + " IS NOT NULL AND " + CONTACTS_CB_ID + " != \"\"",
                null,
                null,
                null, (CBPreferences.getContactSortOrder() == 0 ? CONTACTS_SORT_KEY_FIRST : CONTACTS_SORT_KEY_LAST) + " ASC");

        return cursor;
    }

    /**
     * Like getAllContacts but also leaves out shared contacts.
     */
    public Cursor getAllContactsWithoutShare() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.query(CONTACTS_TABLE_NAME,
                null,
                CONTACTS_IS_MINE + " != 1 AND " + CONTACTS_IS_SHARED + " != 1 AND " + CONTACTS_CB_ID + " IS NOT NULL AND " + CONTACTS_CB_ID + " != \"\"",
                null,
                null,
                null, (CBPreferences.getContactSortOrder() == 0 ? CONTACTS_SORT_KEY_FIRST : CONTACTS_SORT_KEY_LAST) + " ASC");

        return cursor;
    }

    /**
     * First collects the group's member CircleBack ids, then queries contacts with those ids. Each
     * id is quoted with its single quotes doubled, e.g. ["a","b"] gives 'a','b'. An empty group
     * gives IN (), which SQLite accepts and which matches nothing.
     */
    public Cursor getContactsByGroupId(String groupId, String term) {
        List<String> contacts = new ArrayList<String>();

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_CONTACTS_TABLE,
                    new String[]{GROUPCONTACT_CONTACT_ID},
                    GROUPCONTACT_GROUP_ID + " = ?",
                    new String[]{String.valueOf(groupId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                contacts.add(cursor
                        .getString(cursor
                                .getColumnIndex(GROUPCONTACT_CONTACT_ID)));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        StringBuilder terms = new StringBuilder();
        for(int i=0; i<contacts.size(); i++){
            terms.append("'" + String.valueOf(contacts.get(i)).replace("'", "''") + "'");
            if(i != contacts.size()-1){
                terms.append(",");
            }
        }

        // The term is handled as in searchContacts: null adds no search filter, and "" adds LIKE
        // '%%', which drops contacts with a NULL search key.
        if (term == null) {
            term = "";
        } else {
            term = CONTACTS_SEARCH_KEY + " like '%"
                    + term.toLowerCase().replaceAll("'", "''") + "%' AND ";
        }
        // Own contact is always excluded, so counts taken from this cursor can be lower than the
        // number of membership rows.
        term += CONTACTS_IS_MINE + " != 1 AND " + CONTACTS_CB_ID + " IN (" + terms.toString() + ")";
        Cursor cursorResult = db.query(CONTACTS_TABLE_NAME,
                null,
                term,
                null,
                null,
                null,
                (CBPreferences.getContactSortOrder() == 0 ? CONTACTS_SORT_KEY_FIRST : CONTACTS_SORT_KEY_LAST) + " ASC");

        return cursorResult;
    }

    /**
     * Get the uploaded contact ids of a group.
     * @param groupId id of the group
     * @return list of contact ids
     */
    public List<String> getContactIdsByGroupId(String groupId) {
        // CircleBack ids of the group's membership rows marked uploaded (isUploaded = 1).
        List<String> contacts = new ArrayList<String>();

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_CONTACTS_TABLE,
                    new String[]{GROUPCONTACT_CONTACT_ID},
                    GROUPCONTACT_GROUP_ID + " = ? AND " + GROUPCONTACT_IS_UPLOADED + " = 1",
                    new String[]{String.valueOf(groupId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                contacts.add(cursor
                        .getString(cursor
                                .getColumnIndex(GROUPCONTACT_CONTACT_ID)));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contacts;
    }

    /**
     * Get the not yet uploaded contact ids of a group.
     * @param groupId id of the group
     * @return list of contact ids
     */
    public List<String> getContactIdsByGroupIdNotUploaded(String groupId) {
        // CircleBack ids of membership rows inserted while offline (isUploaded = 0).
        List<String> contacts = new ArrayList<String>();

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_CONTACTS_TABLE,
                    new String[]{GROUPCONTACT_CONTACT_ID},
                    GROUPCONTACT_GROUP_ID + " = ? AND " + GROUPCONTACT_IS_UPLOADED + " = 0",
                    new String[]{String.valueOf(groupId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                contacts.add(cursor
                        .getString(cursor
                                .getColumnIndex(GROUPCONTACT_CONTACT_ID)));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contacts;
    }

    /**
     * Complement of getContactsByGroupId: contacts that are neither own nor shared and whose
     * CircleBack id is not among the group's members. An empty group gives NOT IN (), which keeps
     * all such contacts.
     */
    public Cursor getContactsWithoutGroup(String groupId) {
        List<String> contacts = new ArrayList<String>();

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_CONTACTS_TABLE,
                    new String[]{GROUPCONTACT_CONTACT_ID},
                    GROUPCONTACT_GROUP_ID + " = ?",
                    new String[]{String.valueOf(groupId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                contacts.add(cursor
                        .getString(cursor
                                .getColumnIndex(GROUPCONTACT_CONTACT_ID)));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        StringBuilder terms = new StringBuilder();
        for(int i=0; i<contacts.size(); i++){
            terms.append("'" + String.valueOf(contacts.get(i)).replace("'", "''") + "'");
            if(i != contacts.size()-1){
                terms.append(",");
            }
        }

        String term = "";
        term += CONTACTS_IS_MINE + " != 1 AND " + CONTACTS_IS_SHARED + " != 1 AND " + CONTACTS_CB_ID + " NOT IN (" + terms.toString() + ")";
        Cursor cursorResult = db.query(CONTACTS_TABLE_NAME,
                null,
                term,
                null,
                null,
                null,
                (CBPreferences.getContactSortOrder() == 0 ? CONTACTS_SORT_KEY_FIRST : CONTACTS_SORT_KEY_LAST) + " ASC");

        return cursorResult;
    }

    /**
     * Contacts that have a photo URL but no stored photo id.
     */
    public Cursor getAllContactImages(){
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.query(CONTACTS_TABLE_NAME,
                null,
                CONTACTS_PHOTO_ID + " IS NULL AND " + CONTACTS_PHOTO_URL + " IS NOT NULL AND " + CONTACTS_PHOTO_URL + " != \"\"",
                null,
                null,
                null,
                null);
        return cursor;
    }

    /**
     * Every contact with its lowest-_id email and lowest-_id phone joined in; the subquery picks
     * that one id, so each contact appears at most once, and missing values show as a single space
     * in the "email" and "phone" aliases.
     */
    public Cursor getMissingInfoContacts() {
        final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String rawQuery = "SELECT " + CONTACTS_TABLE_NAME + "." + CONTACTS_ID
                + ", " + CONTACTS_TABLE_NAME + "." + CONTACTS_CB_ID
                + ", " + CONTACTS_TABLE_NAME + "." + CONTACTS_USER_ID
                + ", " + CONTACTS_TABLE_NAME + "." + CONTACTS_FIRST_NAME
                + ", " + CONTACTS_TABLE_NAME + "." + CONTACTS_LAST_NAME
                + ", " + CONTACTS_TABLE_NAME + "." + CONTACTS_ORGANIZATION
                + ", " + CONTACTS_TITLE
                + ", " + CONTACTS_SORT_KEY_FIRST
                + ", " + CONTACTS_SORT_KEY_LAST
                + ", " + CONTACTS_TABLE_NAME + "." + CONTACTS_SUGGESTION_COUNT
                + ", " + CONTACTS_TABLE_NAME + "." + CONTACTS_PHOTO_ID
                + ", " + CONTACTS_TABLE_NAME + "." + CONTACTS_PHOTO_URL
                + ", " + EMAIL_TABLE + "." + EMAIL_VALUE
                + ", " + "ifnull(" + EMAIL_TABLE + "." + EMAIL_VALUE + ",' ') as email"
                + ", " + PHONE_TABLE + "." + PHONE_VALUE
                + ", " + "ifnull(" + PHONE_TABLE + "." + PHONE_VALUE + ",' ') as phone"
                + " FROM " + CONTACTS_TABLE_NAME
                + " LEFT JOIN " + EMAIL_TABLE + " ON " + EMAIL_TABLE + "." + EMAIL_ID + " = (SELECT MIN(" + EMAIL_TABLE + "." + EMAIL_ID + ") FROM " + EMAIL_TABLE + " WHERE " + EMAIL_TABLE + "." + EMAIL_CONTACT_ID + " IN (" + CONTACTS_TABLE_NAME + "." + CONTACTS_ID + ")) AND " + EMAIL_TABLE + "." + EMAIL_CONTACT_ID + " = " + CONTACTS_TABLE_NAME + "." + CONTACTS_ID
                + " LEFT JOIN " + PHONE_TABLE + " ON " + PHONE_TABLE + "." + PHONE_ID + " = (SELECT MIN(" + PHONE_TABLE + "." + PHONE_ID + ") FROM " + PHONE_TABLE + " WHERE " + PHONE_TABLE + "." + PHONE_CONTACT_ID + " IN (" + CONTACTS_TABLE_NAME + "." + CONTACTS_ID + ")) AND " + PHONE_TABLE + "." + PHONE_CONTACT_ID + " = " + CONTACTS_TABLE_NAME + "." + CONTACTS_ID
                + " ORDER BY " + (CBPreferences.getContactSortOrder() == 0 ? CONTACTS_SORT_KEY_FIRST : CONTACTS_SORT_KEY_LAST) + " ASC";

        return db.rawQuery(rawQuery, null);
    }

    /**
     * Add a new group or update an existing one.
     * @param group
     */
    public void addGroup(GroupBean group) {
        // Upsert by groupId. Types "defaultusergroup" and "system" (ignoring case) mark the group
        // default, and isContactsUploaded is reset to 0 on every call.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put(GROUP_ID, group.groupId);
        cvs.put(GROUP_NAME, group.name);
        cvs.put(GROUP_IS_DEFAULT, group.type.equalsIgnoreCase("defaultusergroup") || group.type.equalsIgnoreCase("system") ? 1 : 0);
        cvs.put(GROUP_IS_PUBLIC, group.isPublic ? 1 : 0);
        cvs.put(GROUP_IS_SHARED, group.isShared ? 1 : 0);
        cvs.put(GROUP_CREATED, group.createdOn);
        cvs.put(GROUP_CONTACTS_COUNT, group.contactCount);
        cvs.put(GROUP_UPDATED, group.updatedOn);
        cvs.put(GROUP_IS_UPLOADED, group.isUploaded ? 1 : 0);
        cvs.put(GROUP_IS_CONTACTS_UPLOADED, 0);
        cvs.put(GROUP_ORDINAL, group.ordinal);

        // The last metaInformation entry with key "color" wins; with no such entry the color
        // column is left unchanged on update and null on insert.
        for(int i=0; i<group.metaInformation.size(); i++){
            if(group.metaInformation.get(i).key.equalsIgnoreCase("color")){
                cvs.put(GROUP_COLOR, group.metaInformation.get(i).value);
            }
        }

        if(isGroupExists(group.groupId)){
            int rowsChanged = db.update(GROUP_TABLE,
                    cvs,
                    GROUP_ID + " = ?", new String[]{group.groupId});
        }else{
            db.insert(GROUP_TABLE,
                    null, cvs);
        }

        // Recipients in the bean are upserted one by one; recipients already stored but absent
        // from the bean are kept.
        for(int i=0; i<group.share.size(); i++) {
            addRecipientByGroupId(group.groupId, group.share.get(i));
        }
    }

    /**
     * Update group. Name, isUploaded and color
     * @param group
     */
    public void updateGroup(GroupBean group) {
        // Changes only name, upload flag and, when the bean carries a "color" entry, the color;
        // other columns stay as stored.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put(GROUP_NAME, group.name);
        cvs.put(GROUP_IS_UPLOADED, group.isUploaded ? 1 : 0);

        for(int i=0; i<group.metaInformation.size(); i++){
            if(group.metaInformation.get(i).key.equalsIgnoreCase("color")){
                cvs.put(GROUP_COLOR, group.metaInformation.get(i).value);
            }
        }

        int rowsChanged = db.update(GROUP_TABLE,
                cvs,
                GROUP_ID + " = ?", new String[]{group.groupId});
    }

    /**
     * Add or update a share recipient of a group
     * @param groupId
     * @param share
     */
    public void addRecipientByGroupId(String groupId, GroupShareBean share) {
        // Checks for an existing (email, groupId) pair first because the share table has no
        // uniqueness; both branches write the same four values.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        boolean alreadyExists = false;
        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_SHARE_TABLE,
                    new String[]{GROUPSHARE_GROUP_ID},
                    GROUPSHARE_EMAIL + " = ? AND " + GROUPSHARE_GROUP_ID + " = ?",
                    new String[]{String.valueOf(share.email), String.valueOf(groupId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                alreadyExists = true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ContentValues cvs = new ContentValues();

        if(alreadyExists){
            cvs.put(GROUPSHARE_GROUP_ID, groupId);
            cvs.put(GROUPSHARE_EMAIL, share.email);
            // Status "ACCEPTED" ignoring case stores 1, and admin "1" stores 1; a null admin
            // stores 0.
            cvs.put(GROUPSHARE_IS_ACCEPTED, (share.status.equalsIgnoreCase("ACCEPTED") ? 1 : 0));
            cvs.put(GROUPSHARE_IS_ADMIN, (share.admin != null && share.admin.equalsIgnoreCase("1") ? 1 : 0));

            int rowsChanged = db.update(GROUP_SHARE_TABLE,
                    cvs,GROUPSHARE_EMAIL + " = ? AND " + GROUPSHARE_GROUP_ID + " = ?",
                    new String[]{String.valueOf(share.email), String.valueOf(groupId)});
        }else{
            cvs.put(GROUPSHARE_GROUP_ID, groupId);
            cvs.put(GROUPSHARE_EMAIL, share.email);
            cvs.put(GROUPSHARE_IS_ACCEPTED, (share.status.equalsIgnoreCase("ACCEPTED") ? 1 : 0));
            cvs.put(GROUPSHARE_IS_ADMIN, (share.admin != null && share.admin.equalsIgnoreCase("1") ? 1 : 0));

            long gid = db.insert(GROUP_SHARE_TABLE,
                    null, cvs);
        }
    }

    /**
     * Removes the recipient row or rows matching both email and group id.
     */
    public void removeRecipientByGroupId(String groupId, String email) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rowsChanged = db.delete(GROUP_SHARE_TABLE,
                GROUPSHARE_EMAIL + " = ? AND " + GROUPSHARE_GROUP_ID + " = ?",
                new String[]{String.valueOf(email), String.valueOf(groupId)});
    }

    /**
     * Gets all group shares by group id.
     * @param groupId
     * @return
     */
    public ArrayList<GroupShareBean> getGroupMembers(String groupId){
        // Maps stored admin 1/0 back to the strings "1"/"0"; only email, isAccepted and admin are
        // filled on each bean.
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        ArrayList<GroupShareBean> members = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_SHARE_TABLE,
                    new String[]{GROUPSHARE_EMAIL, GROUPSHARE_IS_ACCEPTED, GROUPSHARE_IS_ADMIN},
                    GROUPSHARE_GROUP_ID + " = ?",
                    new String[]{String.valueOf(groupId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                GroupShareBean share = new GroupShareBean();
                share.email = cursor.getString(cursor.getColumnIndex(GROUPSHARE_EMAIL));
                share.isAccepted = cursor.getInt(cursor.getColumnIndex(GROUPSHARE_IS_ACCEPTED)) == 1;
                share.admin = (cursor.getInt(cursor.getColumnIndex(GROUPSHARE_IS_ADMIN)) == 1 ? "1" : "0");
                members.add(share);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return members;
    }

    /**
     * Get all pending group members by group id, means where isAccepted == false
     * @param groupId
     * @return
     */
    public ArrayList<GroupShareBean> getGroupPendingMembers(String groupId){
        // Selects recipients not yet accepted. The quoted '0' is compared after SQLite applies the
        // column's integer affinity, so it matches a stored 0.
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        ArrayList<GroupShareBean> members = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_SHARE_TABLE,
                    new String[]{GROUPSHARE_EMAIL, GROUPSHARE_IS_ACCEPTED, GROUPSHARE_IS_ADMIN},
                    GROUPSHARE_IS_ACCEPTED + "='0'" + " AND " + GROUPSHARE_GROUP_ID + " = ?",
                    new String[]{String.valueOf(groupId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                GroupShareBean share = new GroupShareBean();
                share.email = cursor.getString(cursor.getColumnIndex(GROUPSHARE_EMAIL));
                share.isAccepted = false;
                share.admin = (cursor.getInt(cursor.getColumnIndex(GROUPSHARE_IS_ADMIN)) == 1 ? "1" : "0");
                members.add(share);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return members;
    }

    /**
     * Deletes group
     * @param groupId
     */
    public void deleteGroup(String groupId) {
        // Deletes the group row, its memberships and its shares; the contacts themselves remain.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rowsChanged = db.delete(GROUP_TABLE,
                GROUP_ID + " = ?", new String[]{groupId});
        int rowsChangedContacts = db.delete(GROUP_CONTACTS_TABLE,
                GROUPCONTACT_GROUP_ID + " = ?", new String[]{groupId});
        int rowsChangedShares = db.delete(GROUP_SHARE_TABLE,
                GROUPSHARE_GROUP_ID + " = ?", new String[]{groupId});
    }

    /**
     * Get All My contacts
     * @param term
     * @return
     */
    public Cursor getMyContacts(String term) {
        // Like searchContacts' filter plus exclusion of archived rows and rows without a
        // CircleBack id, ordered ascending by the preferred sort key.
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if (term == null) {
            term = "";
        } else {
            term = CONTACTS_SEARCH_KEY + " like '%"
                    + term.toLowerCase().replaceAll("'", "''") + "%' AND ";
        }

        term += CONTACTS_IS_MINE + " != 1" + " AND " + CONTACTS_IS_ARCHIVE + " != 1" + " AND " + CONTACTS_CB_ID + " IS NOT NULL AND " + CONTACTS_CB_ID + " != \"\"";
        Cursor cursor = db.query(CONTACTS_TABLE_NAME,
                null,
                term,
                null,
                null,
                null,
                (CBPreferences.getContactSortOrder() == 0 ? CONTACTS_SORT_KEY_FIRST : CONTACTS_SORT_KEY_LAST) + " ASC");

        return cursor;
    }

    /**
     * Contacts not yet uploaded (isUploaded = 0) that have a CircleBack id; any exception is
     * printed and null is returned.
     */
    public Cursor getPendingContacts(){
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.query(CONTACTS_TABLE_NAME,
                null,
                CONTACTS_IS_UPLOADED + " = 0 AND " + CONTACTS_CB_ID + " IS NOT NULL AND " + CONTACTS_CB_ID + " != \"\"",
                null,
                null,
                null,
                (CBPreferences.getContactSortOrder() == 0 ? CONTACTS_SORT_KEY_FIRST : CONTACTS_SORT_KEY_LAST) + " ASC");

        return cursor;
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get All My contacts without shared
     * @param term
     * @return
     */
    public Cursor getMyContactsWithoutShare(String term) {
        // As getMyContacts but also excluding shared contacts.
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if (term == null) {
            term = "";
        } else {
            term = CONTACTS_SEARCH_KEY + " like '%"
                    + term.toLowerCase().replaceAll("'", "''") + "%' AND ";
        }
        term += CONTACTS_IS_MINE + " != 1" + " AND " + CONTACTS_IS_SHARED + " != 1" + " AND " + CONTACTS_IS_ARCHIVE + " != 1" + " AND " + CONTACTS_CB_ID + " IS NOT NULL AND " + CONTACTS_CB_ID + " != \"\"";
        Cursor cursor = db.query(CONTACTS_TABLE_NAME,
                null,
                term,
                null,
                null,
                null,
                (CBPreferences.getContactSortOrder() == 0 ? CONTACTS_SORT_KEY_FIRST : CONTACTS_SORT_KEY_LAST) + " ASC");

        return cursor;
    }

    /**
     * Get All scanned contacts
     * @param term
     * @return
     */
    public Cursor getScannedContacts(String term, int sortOrder) {
        // Scanned contacts (isScanned = 1); the sort order comes from the sortOrder argument,
        // where 0 picks the first-name key, instead of the stored preference.
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if (term == null) {
            term = "";
        } else {
            term = CONTACTS_SEARCH_KEY + " like '%"
                    + term.toLowerCase().replaceAll("'", "''") + "%' AND ";
        }
        term += CONTACTS_IS_MINE + " != 1" + " AND " + CONTACTS_IS_SCANNED + " == 1" + " AND " + CONTACTS_CB_ID + " IS NOT NULL AND " + CONTACTS_CB_ID + " != \"\"";
        Cursor cursor = db.query(CONTACTS_TABLE_NAME,
                null,
                term,
                null,
                null,
                null,
                (sortOrder == 0 ? CONTACTS_SORT_KEY_FIRST : CONTACTS_SORT_KEY_LAST) + " ASC");

        return cursor;
    }

    /**
     * Get All Email signature contacts
     * @param term
     * @return
     */
    public Cursor getEmailSigContacts(String term, int sortOrder) {
        // Email-scan contacts (isEmailScanContact = 1), sorted by the given sortOrder argument.
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if (term == null) {
            term = "";
        } else {
            term = CONTACTS_SEARCH_KEY + " like '%"
                    + term.toLowerCase().replaceAll("'", "''") + "%' AND ";
        }
        term += CONTACTS_IS_MINE + " != 1" + " AND " + CONTACTS_IS_EMAIL_SCAN + " == 1" + " AND " + CONTACTS_CB_ID + " IS NOT NULL AND " + CONTACTS_CB_ID + " != \"\"";
        Cursor cursor = db.query(CONTACTS_TABLE_NAME,
                null,
                term,
                null,
                null,
                null,
                (sortOrder == 0 ? CONTACTS_SORT_KEY_FIRST : CONTACTS_SORT_KEY_LAST) + " ASC");

        return cursor;
    }

    /**
     * Updates isArchived of contact by id and adds or deletes from groupContacts regarding state
     * @param isArchived
     * @param cbId
     */
    public void updateArchiveById(boolean isArchived, String cbId){
        // Sets the archive flag, then adds or removes the membership in the group named "Archive".
        // The group is found by name, and if none exists its id is the empty string.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put(CONTACTS_IS_ARCHIVE, isArchived ? 1 : 0);

        int rowsChanged = db.update(CONTACTS_TABLE_NAME,
                cvs,
                CONTACTS_CB_ID + " = ?", new String[]{cbId});

        String groupId = getGroupIdByName("Archive");

        if(isArchived){
            addContactByGroupId(groupId, cbId);
        }else{
            int rowsChangedGroups = db.delete(GROUP_CONTACTS_TABLE,
                    GROUPCONTACT_GROUP_ID + " = ? AND " + GROUPCONTACT_CONTACT_ID + " = ?",
                    new String[]{String.valueOf(groupId), String.valueOf(cbId)});
        }

        // This recount overwrites the count that addContactByGroupId just stored; it counts rows
        // from getContactsByGroupId, which leaves out the own contact, missing contacts and
        // contacts with a NULL search key.
        if(isGroupExists(groupId)) {
            ContentValues cvsUpdate = new ContentValues();
            Cursor cursor = getContactsByGroupId(groupId, "");
            cvsUpdate.put(GROUP_CONTACTS_COUNT, cursor.getCount());
            cursor.close();
            int rowsChangedUpdate = db.update(GROUP_TABLE,
                    cvsUpdate,
                    GROUP_ID + " = ?", new String[]{groupId});
        }

    }

    /**
     * Updates isFavorite of contact by id and adds or deletes from groupContacts regarding state
     * @param isFavorite
     * @param cbId
     */
    public void updateFavoriteById(boolean isFavorite, String cbId){
        // Mirror of updateArchiveById for the flag and the group named "Favorites", including the
        // recount through getContactsByGroupId.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put(CONTACTS_IS_FAVORITE, isFavorite ? 1 : 0);

        int rowsChanged = db.update(CONTACTS_TABLE_NAME,
                cvs,
                CONTACTS_CB_ID + " = ?", new String[]{cbId});

        String groupId = getGroupIdByName("Favorites");

        if(isFavorite){
            addContactByGroupId(groupId, cbId);
        }else{
            int rowsChangedGroups = db.delete(GROUP_CONTACTS_TABLE,
                    GROUPCONTACT_GROUP_ID + " = ? AND " + GROUPCONTACT_CONTACT_ID + " = ?",
                    new String[]{String.valueOf(groupId), String.valueOf(cbId)});
        }

        if(isGroupExists(groupId)) {
            ContentValues cvsUpdate = new ContentValues();
            Cursor cursor = getContactsByGroupId(groupId, "");
            cvsUpdate.put(GROUP_CONTACTS_COUNT, cursor.getCount());
            cursor.close();
            int rowsChangedUpdate = db.update(GROUP_TABLE,
                    cvsUpdate,
                    GROUP_ID + " = ?", new String[]{groupId});
        }
    }

    /**
     * Rewrites the CircleBack id of rows matching id to cbId and marks them uploaded; membership
     * rows that still hold id are not changed.
     */
    public void setContactUploadDone(String id, String cbId){
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put(CONTACTS_CB_ID, cbId);
        cvs.put(CONTACTS_IS_UPLOADED, 1);
        int rowsChanged = db.update(CONTACTS_TABLE_NAME,
                cvs,
                CONTACTS_CB_ID + " = ?", new String[]{id});
    }

    /**
     * Add List of contacts to group in groupContact table.
     * Contacts added to the favorite or archive group are also flagged accordingly.
     */
    public void addContactsByGroupId(String groupId, List<String> groupContacts) {
        // Inserts each missing membership and recounts after each insert. Contacts that already
        // exist are then flagged favorite or archived when the group id matches the stored
        // favorite or archive group id, compared ignoring case.
        for(int i=0; i<groupContacts.size(); i++) {
            String contactId = groupContacts.get(i);

            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            long cid;
            if (!isGroupContactExist(groupId, contactId)) {
                ContentValues cvs = new ContentValues();
                cvs.put(GROUPCONTACT_GROUP_ID, groupId);
                cvs.put(GROUPCONTACT_CONTACT_ID, contactId);
                // The upload flag records network availability at insert time; offline rows later
                // appear in getContactIdsByGroupIdNotUploaded.
                cvs.put(GROUPCONTACT_IS_UPLOADED, CBUtil.isNetworkAvailable() ? 1 : 0);
                cid = db.insert(GROUP_CONTACTS_TABLE,
                        null, cvs);

                updateContactsCountByGroupId(groupId);
            }

            if (CBPreferences.getGroupFavoriteId().equalsIgnoreCase(groupId)) {
                if (isContactExists(contactId)) {
                    ContentValues cvsUpdate = new ContentValues();
                    cvsUpdate.put(CONTACTS_IS_FAVORITE, 1);
                    int rowsChanged = db.update(CONTACTS_TABLE_NAME,
                            cvsUpdate,
                            CONTACTS_CB_ID + " = ?", new String[]{contactId});
                }
            } else if (CBPreferences.getGroupArchiveId().equalsIgnoreCase(groupId)) {
                if (isContactExists(contactId)) {
                    ContentValues cvsUpdate = new ContentValues();
                    cvsUpdate.put(CONTACTS_IS_ARCHIVE, 1);
                    int rowsChanged = db.update(CONTACTS_TABLE_NAME,
                            cvsUpdate,
                            CONTACTS_CB_ID + " = ?", new String[]{contactId});
                }
            }
        }
    }

    /**
     * Add contact to group in groupContact table if not already there.
     */
    public void addContactByGroupId(String groupId, String contactId) {
        // Inserts one membership if absent and refreshes the group's cached count; an existing
        // membership leaves everything unchanged.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        long cid;
        if (!isGroupContactExist(groupId, contactId)) {
            ContentValues cvs = new ContentValues();
            cvs.put(GROUPCONTACT_GROUP_ID, groupId);
            cvs.put(GROUPCONTACT_CONTACT_ID, contactId);
            cvs.put(GROUPCONTACT_IS_UPLOADED, CBUtil.isNetworkAvailable() ? 1 : 0);
            cid = db.insert(GROUP_CONTACTS_TABLE,
                    null, cvs);

            updateContactsCountByGroupId(groupId);
        }
    }

    /**
     * Remove contact from Favorite group in groupContact table and updates the group contacts count.
     * @param cbId
     */
    public void removeContactFromFavorites(String cbId) {
        // Deletes the membership in the stored favorite group and recounts; the contact's
        // isFavorite flag is not touched.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rowsChanged = db.delete(GROUP_CONTACTS_TABLE,
                GROUPCONTACT_GROUP_ID + " = ? AND " + GROUPCONTACT_CONTACT_ID + " = ?",
                new String[]{String.valueOf(CBPreferences.getGroupFavoriteId()), String.valueOf(cbId)});
        updateContactsCountByGroupId(CBPreferences.getGroupFavoriteId());
    }

    /**
     * Remove contact from Archive group in groupContact table and updates the group contacts count.
     * @param cbId
     */
    public void removeContactFromArchive(String cbId) {
        // Deletes the membership in the stored archive group and recounts; the contact's isArchive
        // flag is not touched.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rowsChanged = db.delete(GROUP_CONTACTS_TABLE,
                GROUPCONTACT_GROUP_ID + " = ? AND " + GROUPCONTACT_CONTACT_ID + " = ?",
                new String[]{String.valueOf(CBPreferences.getGroupArchiveId()), String.valueOf(cbId)});
        updateContactsCountByGroupId(CBPreferences.getGroupArchiveId());
    }

    /**
     * Delete groups left behind from server and then related contacts as well.
     * @param groupsIds
     */
    public void deleteLeftoverGroupsAndContacts(List<String> groupsIds){
        // Shared contacts must be removed before deleteGroup, because deleteSharedGroupContacts
        // finds them through the membership rows that deleteGroup deletes.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        for(int i=0; i<groupsIds.size(); i++){
            final String groupId = groupsIds.get(i);
            deleteSharedGroupContacts(groupId);
            deleteGroup(groupId);
        }
    }

    /**
     * Delete contacts left behind from server
     * @param contactIds
     */
    public void deleteLeftoverContacts(List<String> contactIds){
        // Calls deleteContact for each CircleBack id, which also removes memberships and child
        // rows and may request a sync.
        for(int i=0; i<contactIds.size(); i++){
            final String contactId = contactIds.get(i);
            deleteContact(contactId);
        }
    }

    /**
     * Removes the given contacts from a group and updates its contacts count.
     * @param groupId
     * @param groupContacts
     */
    public void removeContactsByGroupId(String groupId, List<String> groupContacts) {
        // One delete per contact id, then a single recount at the end.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        for(int i=0; i<groupContacts.size(); i++) {
            int rowsChanged = db.delete(GROUP_CONTACTS_TABLE,
                    GROUPCONTACT_GROUP_ID + " = ? AND " + GROUPCONTACT_CONTACT_ID + " = ?",
                    new String[]{String.valueOf(groupId), String.valueOf(groupContacts.get(i))});
        }

        updateContactsCountByGroupId(groupId);
    }

    /**
     * Delete one contact from model database, for all groups it is assigned to..
     * @param cbId
     */
    public void removeContactFromGroup(String cbId) {
        /**
         * Getting all the groups involved.
         */
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        // Group ids are collected first so each affected group can be recounted after its
        // membership row is deleted.
        List<String> groups = new ArrayList<String>();

        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_CONTACTS_TABLE,
                    new String[]{GROUPCONTACT_GROUP_ID},
                    GROUPCONTACT_CONTACT_ID + " = ?",
                    new String[]{String.valueOf(cbId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                groups.add(cursor
                        .getString(cursor.getColumnIndex(GROUPCONTACT_GROUP_ID)));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        /**
         * Deleting one contact from model database, for all groups it was assigned to.
         */
        for(int i=0; i<groups.size(); i++) {
            int rowsChanged = db.delete(GROUP_CONTACTS_TABLE,
                    GROUPCONTACT_GROUP_ID + " = ? AND " + GROUPCONTACT_CONTACT_ID + " = ?",
                    new String[]{String.valueOf(groups.get(i)), String.valueOf(cbId)});
            updateContactsCountByGroupId(groups.get(i));
        }
    }

    /**
     * Update group contacts count from the groupContacts table.
     * @param groupId
     */
    private void updateContactsCountByGroupId(String groupId) {
        // Counts the group's membership rows, whether or not the contacts exist, and stores that
        // number in the group's contactCount.
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_CONTACTS_TABLE,
                    new String[]{GROUPCONTACT_CONTACT_ID},
                    GROUPCONTACT_GROUP_ID + " = ?",
                    new String[]{String.valueOf(groupId)},
                    null, null, null);

            ContentValues cvs = new ContentValues();
            cvs.put(GROUP_CONTACTS_COUNT, cursor.getCount());
            int rowsChanged = db.update(GROUP_TABLE,
                    cvs,
                    GROUP_ID + " = ?", new String[]{groupId});

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up each group this CircleBack id belongs to; a membership whose group row is missing
     * adds null to the list.
     */
    public ArrayList<GroupBean> getGroupsByContactId(String cbId) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        List<String> groupIds = new ArrayList<String>();
        ArrayList<GroupBean> groups = new ArrayList<GroupBean>();


        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_CONTACTS_TABLE,
                    new String[]{GROUPCONTACT_GROUP_ID},
                    GROUPCONTACT_CONTACT_ID + " = ?",
                    new String[]{String.valueOf(cbId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                groupIds.add(cursor
                        .getString(cursor.getColumnIndex(GROUPCONTACT_GROUP_ID)));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        for(int i=0; i<groupIds.size(); i++){
            groups.add(getGroupById(groupIds.get(i)));
        }

        return groups;
    }

    /**
     * Loads every member id of the group into a set and tests for an exact, case-sensitive match.
     */
    private boolean isGroupContactExist(String groupId, String contactId){
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        boolean exists = false;

        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_CONTACTS_TABLE,
                    new String[]{GROUPCONTACT_CONTACT_ID},
                    GROUPCONTACT_GROUP_ID + " = ?",
                    new String[]{String.valueOf(groupId)},
                    null, null, null);
            Set<String> ids = new HashSet<String>();
            while(cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndex(GROUPCONTACT_CONTACT_ID)));
            }

            exists = ids.contains(contactId);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return exists;
    }

    /**
     * Builds beans for every group, with a "color" meta entry only when a non-empty color is
     * stored, then sorts them with GroupBean's natural ordering; isContactsUploaded is selected
     * but not copied.
     */
    public ArrayList<GroupBean> getAllGroups() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        ArrayList<GroupBean> list = new ArrayList<GroupBean>();

        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_TABLE,
                    new String[]{
                            GROUP_ID, GROUP_NAME,
                            GROUP_IS_DEFAULT, GROUP_IS_UPLOADED, GROUP_IS_CONTACTS_UPLOADED,
                            GROUP_IS_PUBLIC, GROUP_IS_SHARED, GROUP_ORDINAL,
                            GROUP_CREATED, GROUP_UPDATED, GROUP_CONTACTS_COUNT, GROUP_COLOR},
                    null,
                    null, null, null, null);

            while (cursor.moveToNext()) {
                GroupBean groupBean = new GroupBean();
                groupBean.groupId = cursor.getString(cursor.getColumnIndex(GROUP_ID));
                groupBean.name = cursor.getString(cursor.getColumnIndex(GROUP_NAME));

                if(cursor.getString(cursor.getColumnIndex(GROUP_COLOR)) != null && !cursor.getString(cursor.getColumnIndex(GROUP_COLOR)).isEmpty()){
                    MetaInformation metaInformation = new MetaInformation();
                    metaInformation.key = "color";
                    metaInformation.value = cursor.getString(cursor.getColumnIndex(GROUP_COLOR));
                    groupBean.metaInformation.add(metaInformation);
                }

                groupBean.isPublic = cursor.getInt(cursor.getColumnIndex(GROUP_IS_PUBLIC)) == 1;
                groupBean.isShared = cursor.getInt(cursor.getColumnIndex(GROUP_IS_SHARED)) == 1;
                groupBean.isDefault = cursor.getInt(cursor.getColumnIndex(GROUP_IS_DEFAULT)) == 1;
                groupBean.isUploaded = cursor.getInt(cursor.getColumnIndex(GROUP_IS_UPLOADED)) == 1;

                groupBean.createdOn = cursor.getString(cursor.getColumnIndex(GROUP_CREATED));
                groupBean.updatedOn = cursor.getString(cursor.getColumnIndex(GROUP_UPDATED));
                groupBean.ordinal = cursor.getInt(cursor.getColumnIndex(GROUP_ORDINAL));
                groupBean.contactCount = cursor.getInt(cursor.getColumnIndex(GROUP_CONTACTS_COUNT));

                list.add(groupBean);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Collections.sort(list);

        return list;
    }

    /**
     * Get next ordinal for group creation.
     * @return
     */
    public int getNextOrdinal(){
        // Returns one more than the highest stored ordinal, e.g. ordinals 1, 4, 2 give 5; no
        // groups gives 1.
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        ArrayList<Integer> ordinals = new ArrayList<Integer>();

        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_TABLE,
                    new String[]{GROUP_ORDINAL},
                    null,
                    null, null, null, null);

            while (cursor.moveToNext()) {
                ordinals.add(cursor.getInt(cursor.getColumnIndex(GROUP_ORDINAL)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return (ordinals.size() == 0 ? 1 : (Collections.max(ordinals) + 1));
    }

    /**
     * Returns the first matching group or null; unlike getAllGroups it does not set isUploaded.
     */
    public GroupBean getGroupById(String groupId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_TABLE,
                    new String[]{
                            GROUP_ID, GROUP_NAME,
                            GROUP_IS_DEFAULT, GROUP_IS_UPLOADED, GROUP_IS_CONTACTS_UPLOADED,
                            GROUP_IS_PUBLIC, GROUP_IS_SHARED, GROUP_ORDINAL,
                            GROUP_CREATED, GROUP_UPDATED, GROUP_CONTACTS_COUNT, GROUP_COLOR},
                    GROUP_ID + " = ?",
                    new String[]{groupId},
                    null, null, null);

            while (cursor.moveToNext()) {
                GroupBean groupBean = new GroupBean();
                groupBean.groupId = cursor.getString(cursor.getColumnIndex(GROUP_ID));
                groupBean.name = cursor.getString(cursor.getColumnIndex(GROUP_NAME));

                if(cursor.getString(cursor.getColumnIndex(GROUP_COLOR)) != null && !cursor.getString(cursor.getColumnIndex(GROUP_COLOR)).isEmpty()){
                    MetaInformation metaInformation = new MetaInformation();
                    metaInformation.key = "color";
                    metaInformation.value = cursor.getString(cursor.getColumnIndex(GROUP_COLOR));
                    groupBean.metaInformation.add(metaInformation);
                }

                groupBean.isPublic = cursor.getInt(cursor.getColumnIndex(GROUP_IS_PUBLIC)) == 1;
                groupBean.isShared = cursor.getInt(cursor.getColumnIndex(GROUP_IS_SHARED)) == 1;
                groupBean.isDefault = cursor.getInt(cursor.getColumnIndex(GROUP_IS_DEFAULT)) == 1;

                groupBean.createdOn = cursor.getString(cursor.getColumnIndex(GROUP_CREATED));
                groupBean.updatedOn = cursor.getString(cursor.getColumnIndex(GROUP_UPDATED));
                groupBean.ordinal = cursor.getInt(cursor.getColumnIndex(GROUP_ORDINAL));
                groupBean.contactCount = cursor.getInt(cursor.getColumnIndex(GROUP_CONTACTS_COUNT));

                return groupBean;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * True when at least one group row has this groupId.
     */
    private boolean isGroupExists(String groupId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_TABLE,
                    new String[]{GROUP_ID},
                    GROUP_ID + " = ?",
                    new String[]{groupId},
                    null, null, null);

             return cursor.moveToFirst();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Exact name match; the first matching group's id is returned, or the empty string when none
     * matches.
     */
    public String getGroupIdByName(String groupName) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_TABLE,
                    new String[]{GROUP_ID},
                    GROUP_NAME + " = ?",
                    new String[]{groupName},
                    null, null, null);

            String groupId = "";
            if (cursor.moveToNext()) {
                groupId = cursor.getString(cursor.getColumnIndex(GROUP_ID));
            }

            return groupId;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Check if group is marked as shared for group id.
     * @param groupId
     * @return
     */
    public boolean isGroupShared(String groupId) {
        // False when the group is missing or its isShared column is not 1.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        boolean isShared = false;
        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_TABLE,
                    new String[]{GROUP_IS_SHARED},
                    GROUP_ID + " = ?",
                    new String[]{groupId},
                    null, null, null);

            if (cursor.moveToNext()) {
                isShared = cursor.getInt(cursor.getColumnIndex(GROUP_IS_SHARED)) == 1;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isShared;
    }

    /**
     * Delete all shared group contacts.
     * @param groupId
     */
    public void deleteSharedGroupContacts(String groupId) {
        // Removes the group's shared contacts and their child rows; the membership rows are left
        // for deleteGroup to delete.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query(GROUP_CONTACTS_TABLE,
                    new String[]{GROUPCONTACT_CONTACT_ID},
                    GROUPCONTACT_GROUP_ID + " = ?",
                    new String[]{String.valueOf(groupId)},
                    null, null, null);

            while (cursor.moveToNext()) {
                // Only contacts flagged as shared are removed from contacts. The child-table
                // deletes that follow are keyed by the removed contact's local id, read before
                // the delete.
                String cbId = cursor.getString(cursor.getColumnIndex(GROUPCONTACT_CONTACT_ID));
                final String localId = String.valueOf(getContactLocalID(cbId));
                int rowsChanged = db.delete(CONTACTS_TABLE_NAME,
                        CONTACTS_CB_ID + " = ? AND " + CONTACTS_IS_SHARED + "=1",
                        new String[]{String.valueOf(cbId)});
                // No contacts row was deleted (the contact is absent or not shared), so its child
                // rows are kept.
                if (rowsChanged == 0) {
                    continue;
                }

                db.delete(JOB_TABLE,
                        JOB_CONTACT_ID + " = ?", new String[]{localId});
                db.delete(EMAIL_TABLE,
                        EMAIL_CONTACT_ID + " = ?", new String[]{localId});
                db.delete(PHONE_TABLE,
                        PHONE_CONTACT_ID + " = ?", new String[]{localId});
                db.delete(IM_TABLE,
                        IM_CONTACT_ID + " = ?", new String[]{localId});
                db.delete(URL_TABLE,
                        URL_CONTACT_ID + " = ?", new String[]{localId});
                db.delete(NOTE_TABLE,
                        NOTE_CONTACT_ID + " = ?", new String[]{localId});
                db.delete(ADDRESS_TABLE,
                        ADDRESS_CONTACT_ID + " = ?", new String[]{localId});
                db.delete(EXT_TABLE,
                        EXT_CONTACT_ID + " = ?", new String[]{localId});
                db.delete(SOCIAL_TABLE,
                        SOCIAL_CONTACT_ID + " = ?", new String[]{localId});
                db.delete(PROFILE_TABLE,
                        PROFILE_CONTACT_ID + " = ?", new String[]{localId});


            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Opens circleback.db, creating the full version-4 schema on first use and migrating older
     * files step by step.
     */
    public static class CBDbSQLiteOpenHelper extends SQLiteOpenHelper {

        public CBDbSQLiteOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory,
                                    final int version) {
            super(context, name, factory, version);

        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // Fresh installs get every current table directly, including the suggestion tables, so
            // onUpgrade never runs for them.
            db.execSQL(CREATE_TABLE_CONTACTS);
            db.execSQL(CREATE_TABLE_NABU);

            db.execSQL(CREATE_INDEX_CB_ID);
            db.execSQL(CREATE_INDEX_EXT_ID);
            db.execSQL(CREATE_INDEX_SUGGESTION_COUNT);
            db.execSQL(CREATE_INDEX_SUGGESTION_RANK);

            db.execSQL(CREATE_TABLE_JOB);
            db.execSQL(CREATE_INDEX_JOB_FK);

            db.execSQL(CREATE_TABLE_EMAIL);
            db.execSQL(CREATE_INDEX_EMAIL_FK);
    
            db.execSQL(CREATE_TABLE_PHONE);
            db.execSQL(CREATE_INDEX_PHONE_FK);

            db.execSQL(CREATE_TABLE_IM);
            db.execSQL(CREATE_INDEX_IM_FK);

            db.execSQL(CREATE_TABLE_URL);
            db.execSQL(CREATE_INDEX_URL_FK);

            db.execSQL(CREATE_TABLE_NOTE);
            db.execSQL(CREATE_INDEX_NOTE_FK);

            db.execSQL(CREATE_TABLE_ADDRESS);
            db.execSQL(CREATE_INDEX_ADDRESS_FK);

            db.execSQL(CREATE_TABLE_EXT);
            db.execSQL(CREATE_INDEX_EXT_FK);
    
            db.execSQL(CREATE_TABLE_SOCIAL);
            db.execSQL(CREATE_INDEX_SOCIAL_FK);

            db.execSQL(CREATE_TABLE_PROFILE);
            db.execSQL(CREATE_INDEX_PROFILE_FK);
            
            // Suggestion tables
            db.execSQL("create table suggestion (_id integer primary key autoincrement, suggestionContactId text, suggestionId text, suggestionCreatedOn long, suggestionRank real);");
            db.execSQL("create index index_suggestion_fk on suggestion(suggestionContactId);");

            db.execSQL("create table suggestionEmail (_id integer primary key autoincrement, suggestionId text, suggestionEmailCurrent text, suggestionEmailSuggestedValue text, suggestionEmailSuggestedType text, suggestionEmailOperation text, suggestionEmailMessage text);");
            db.execSQL("create index index_suggestion_email_fk on suggestionEmail(suggestionId);");

            db.execSQL("create table suggestionPhone (_id integer primary key autoincrement, suggestionId text, suggestionPhoneCurrent text, suggestionPhoneSuggestedValue text, suggestionPhoneSuggestedType text, suggestionPhoneOperation text, suggestionPhoneMessage text);");
            db.execSQL("create index index_suggestion_phone_fk on suggestionPhone(suggestionId);");

            db.execSQL("create table suggestionJob (_id integer primary key autoincrement, suggestionId text, suggestionJobTitleCurrent text, suggestionJobTitleSuggestedValue text, suggestionJobOrgCurrent text, suggestionJobOrgSuggestedValue text, suggestionJobSuggestedType text, suggestionJobOperation text, suggestionJobMessage text);");
            db.execSQL("create index index_suggestion_job_fk on suggestionJob(suggestionId);");

            /*
            Adding Group feature tables starts
             */

            db.execSQL(CREATE_TABLE_GROUPS);
            // Group tables are created here as well, with the same statements the upgrade path
            // uses.
            db.execSQL(CREATE_TABLE_GROUP_CONTACTS);
            db.execSQL(CREATE_TABLE_GROUP_SHARE);

            /*
            Adding Group feature tables ends
             */

        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                              final int newVersion) {
            // Migration blocks are cumulative and run in order: a version-1 database runs all
            // three, and a version-3 one runs only the last.
            if (oldVersion > newVersion) {
                throw new UnsupportedOperationException("Old version on new db - BAD!");
            }

            // Version 1 lacked these flag columns and the group tables; the added flags default to
            // 0.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE " + CONTACTS_TABLE_NAME + " ADD COLUMN " + CONTACTS_IS_FAVORITE + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + CONTACTS_TABLE_NAME + " ADD COLUMN " + CONTACTS_IS_ARCHIVE + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + CONTACTS_TABLE_NAME + " ADD COLUMN " + CONTACTS_IS_EMAIL_SCAN + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + CONTACTS_TABLE_NAME + " ADD COLUMN " + CONTACTS_IS_SHARED + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + CONTACTS_TABLE_NAME + " ADD COLUMN " + CONTACTS_IS_SCANNED + " INTEGER DEFAULT 0");

                /*
                Adding Group feature tables
                 */

                db.execSQL(CREATE_TABLE_GROUPS);
                db.execSQL(CREATE_TABLE_GROUP_CONTACTS);
                db.execSQL(CREATE_TABLE_GROUP_SHARE);

            }

            // Sets the group table's isUploaded column (same name as CONTACTS_IS_UPLOADED) to 1,
            // then adds upload flags defaulting to 1 so existing rows count as uploaded. Any
            // failure is printed and the upgrade continues.
            if (oldVersion < 3) {
                try {
                    ContentValues cvs = new ContentValues();
                    cvs.put(CONTACTS_IS_UPLOADED, 1);
                    int rowsChanged = db.update(GROUP_TABLE,
                            cvs,
                            null, null);

                    db.execSQL("ALTER TABLE " + CONTACTS_TABLE_NAME + " ADD COLUMN " + CONTACTS_IS_UPLOADED + " INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE " + GROUP_CONTACTS_TABLE + " ADD COLUMN " + GROUPCONTACT_IS_UPLOADED + " INTEGER DEFAULT 1");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Drops and recreates the three group tables, discarding stored groups, memberships
            // and shares; a version-1 database therefore creates them in the first block and
            // recreates them here.
            if (oldVersion < 4) {
                db.execSQL("DROP TABLE IF EXISTS " + GROUP_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + GROUP_CONTACTS_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + GROUP_SHARE_TABLE);

                db.execSQL(CREATE_TABLE_GROUPS);
                db.execSQL(CREATE_TABLE_GROUP_CONTACTS);
                db.execSQL(CREATE_TABLE_GROUP_SHARE);
            }

        }
    }
}
