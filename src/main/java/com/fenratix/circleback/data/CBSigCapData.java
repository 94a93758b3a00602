/*
 * Keeps a local SQLite store of contacts captured from email signatures, along with the accounts
 * they came from and per-context saved, ignored and flashback counters. Writes start at
 * insertContacts or insertContact, which add one contacts row and then child rows for jobs,
 * emails, phones, URLs, social profiles and addresses, each keyed by the new contacts._id.
 * getContact rebuilds a bean by querying every child table by that same id. Account rows are keyed
 * by principal id and history rows by a context string, and several queries join contacts to exts
 * or accounts through these keys. Methods that return a Cursor leave it open for the caller; the
 * others close the cursors they open before returning.
 */
package com.fenratix.circleback.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.bean.CBExternalPrincipal;
import com.fenratix.circleback.bean.CBSocialProfileBean;
import com.fenratix.circleback.bean.SignatureBean;
import com.fenratix.circleback.bean.contact.CBAddressBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBImBean;
import com.fenratix.circleback.bean.contact.CBNoteBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.bean.contact.CBProfileBean;
import com.fenratix.circleback.bean.contact.CBUrlBean;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import java.util.ArrayList;
import java.util.List;

public class CBSigCapData {
    /**
     * Single open helper for contactsaver.db. Every instance method, and every static reader
     * through getInstance, gets its SQLiteDatabase from here, and the helper hands back the same
     * open object on repeated calls.
     */
    private final CBDbSQLiteOpenHelper dbHelper;

    private static final String DATABASE_NAME = "contactsaver.db";
    /**
     * Schema version passed to the helper. A database stored at version 1 goes through onUpgrade,
     * where step 2 adds the accounts and account history tables.
     */
    private static final int DB_VERSION = 2;

    /**
     * Column names for the contacts table. The Java constant names and the stored names differ in
     * places (CONTACTS_IS_MINE is stored as isConsolidated), so SQL written here should always be
     * built from the constants rather than from the Java names.
     */
    public static final String CONTACTS_TABLE_NAME = "contacts";
    public static final String CONTACTS_ID = "_id";
    public static final String CONTACTS_CB_ID = "contactId";
    public static final String CONTACT_BATCH_ID = "batchId";
    public static final String CONTACT_SYNC_STAGING_ID = "syncStagingId";
    public static final String CONTACTS_FIRST_NAME = "firstName";
    public static final String CONTACTS_LAST_NAME = "lastName";
    public static final String CONTACTS_ORGANIZATION = "organization";
    public static final String CONTACTS_TITLE = "title";
    public static final String CONTACTS_EXT_ID = "externalSourceId";
    public static final String CONTACTS_USER_ID = "userId";
    public static final String CONTACTS_SUGGESTION_COUNT = "suggestionCount";
    public static final String CONTACTS_SUGGESTION_RANK = "suggestionRank";
    public static final String CONTACTS_IS_MINE = "isConsolidated";
    public static final String CONTACTS_IS_DUPLICATE = "isDuplicate";
    public static final String CONTACTS_IS_UNMERGEABLE = "isUnmergeable";
    public static final String CONTACTS_IS_MANUAL_MERGED = "isManualMerged";
    public static final String CONTACTS_SUGGESTION_SORT_DATE = "suggestionSortDate";
    public static final String CONTACTS_PHOTO_ID = "photoId";
    public static final String CONTACTS_PHOTO_URL = "photoUrl";
    public static final String CONTACTS_SORT_KEY_LAST = "sortKeyLast";
    public static final String CONTACTS_SORT_KEY_FIRST = "sortKeyFirst";
    public static final String CONTACTS_SEARCH_KEY = "contactSearchKey";


    /**
     * Rows of exts link a contacts row, through phoneContactId, to a context string in extCtx.
     * deleteContactsBasedOnContext, getContextBasedOnSyncStagingId and the per-context count join
     * contacts through this table.
     */
    public static final String EXT_TABLE = "exts";
    public static final String EXT_ID = "_id";
    public static final String EXT_CTX = "extCtx";
    public static final String EXT_SID = "extSid";
    /**
     * Ext, social, address, phone, IM, URL and note tables all name their contacts foreign key
     * phoneContactId, while job, email and profile use their own prefixed names, so each query
     * must use the constant of the table it touches.
     */
    public static final String EXT_CONTACT_ID = "phoneContactId";

    public static final String SOCIAL_TABLE = "socials";
    public static final String SOCIAL_ID = "_id";
    public static final String SOCIAL_CONTACT_ID = "phoneContactId";
    public static final String SOCIAL_TYPE = "socialType";
    public static final String SOCIAL_VALUE = "socialValue";
    public static final String SOCIAL_SOURCES = "socialSources";

    /**
     * Birth day, month and year are kept as three separate integers, which addProfileToContact
     * reads back into the profile bean.
     */
    public static final String PROFILE_TABLE = "profile";
    public static final String PROFILE_ID = "_id";
    public static final String PROFILE_CONTACT_ID = "profileContactId";
    public static final String PROFILE_BIRTH_DATE = "profileDate";
    public static final String PROFILE_BIRTH_MONTH = "profileMonth";
    public static final String PROFILE_BIRTH_YEAR = "profileYear";
    public static final String PROFILE_SOURCES = "profileSources";

    public static final String JOB_TABLE = "job";
    public static final String JOB_ID = "_id";
    public static final String JOB_CONTACT_ID = "jobContactId";
    public static final String JOB_TYPE = "jobType";
    public static final String JOB_TITLE = "jobTitle";
    public static final String JOB_ORG = "jobOrg";
    public static final String JOB_IS_PRIMARY = "jobIsPrimary";
    public static final String JOB_SOURCES = "jobSources";

    public static final String EMAIL_TABLE = "email";
    public static final String EMAIL_ID = "_id";
    public static final String EMAIL_CONTACT_ID = "emailContactId";
    public static final String EMAIL_TYPE = "emailType";
    public static final String EMAIL_VALUE = "emailValue";
    public static final String EMAIL_SOURCES = "emailSources";

    /**
     * The stored table name is spelled addresss. onCreate creates the table under this exact
     * string, so changing it would leave databases already on a device holding a table that the
     * queries no longer name.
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

    public static final String PHONE_TABLE = "phone";
    public static final String PHONE_ID = "_id";
    public static final String PHONE_CONTACT_ID = "phoneContactId";
    public static final String PHONE_TYPE = "phoneType";
    public static final String PHONE_VALUE = "phoneValue";
    public static final String PHONE_SOURCES = "phoneSources";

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
     * Timestamps that insertContact writes as milliseconds from CBUtil.getMilliFromDate;
     * create_date drives the MOST_RECENT ordering in getSignatureList and getAllSignatures.
     */
    public static final String CREATED_DATE = "create_date";
    public static final String UPDATED_DATE = "update_date";

    /**
     * The type name long is not a SQLite keyword, so under SQLite's affinity rules those columns
     * get NUMERIC affinity and millisecond values are stored as integers. The autoincrement _id is
     * the value that every child table stores as its contact key.
     */
    public static final String CREATE_TABLE_CONTACTS = "create table "
            + CONTACTS_TABLE_NAME + " (" + CONTACTS_ID + " integer primary key autoincrement, "
            + CONTACT_BATCH_ID                 + " text, "
            + CONTACT_SYNC_STAGING_ID          + " text, "
            + CONTACTS_CB_ID                   + " text, "
            + CONTACTS_EXT_ID                   + " text, "
            + CONTACTS_USER_ID                   + " text, "
            + CREATED_DATE				   		 + " long,  "
            + UPDATED_DATE				   		 + " long,  "
            + CONTACTS_SEARCH_KEY              +  " text, "
            + CONTACTS_FIRST_NAME        + " text, "
            + CONTACTS_LAST_NAME              + " text, "
            + CONTACTS_ORGANIZATION            + " text, "
            + CONTACTS_TITLE            + " text, "
            + CONTACTS_SORT_KEY_FIRST + " text, "
            + CONTACTS_SORT_KEY_LAST + " text, "
            + CONTACTS_SUGGESTION_COUNT + " integer, "
            + CONTACTS_SUGGESTION_RANK + " real, "
            + CONTACTS_IS_MINE + " integer, "
            + CONTACTS_IS_DUPLICATE              + " integer, "
            + CONTACTS_IS_UNMERGEABLE              + " integer, "
            + CONTACTS_IS_MANUAL_MERGED              + " integer, "
            + CONTACTS_SUGGESTION_SORT_DATE + " long, "
            + CONTACTS_PHOTO_ID + " text, "
            + CONTACTS_PHOTO_URL + " text);";

    /**
     * jobIsPrimary holds 1 or 0 as written by addJobForContact, and addJobsToContact treats only 1
     * as true.
     */
    public static final String CREATE_TABLE_JOB = "create table "
            + JOB_TABLE     + " ("
            + JOB_ID        + " integer primary key autoincrement, "
            + JOB_CONTACT_ID  + " integer, "
            + JOB_TYPE      + " text, "
            + JOB_TITLE     + " text, "
            + JOB_ORG       + " text, "
            + JOB_IS_PRIMARY + " integer, "
            + JOB_SOURCES   + " text);";

    public static final String CREATE_TABLE_EMAIL = "create table "
            + EMAIL_TABLE     + " ("
            + EMAIL_ID        + " integer primary key autoincrement, "
            + EMAIL_CONTACT_ID    + " integer, "
            + EMAIL_TYPE      + " text, "
            + EMAIL_VALUE     + " text, "
            + EMAIL_SOURCES   + " text);";

    public static final String CREATE_TABLE_ADDRESS = "create table "
            + ADDRESS_TABLE     + " ("
            + ADDRESS_ID        + " integer primary key autoincrement, "
            + ADDRESS_CONTACT_ID     + " integer, "
            + ADDRESS_TYPE      + " text, "
            + ADDRESS_LINE1      + " text, "
            + ADDRESS_LINE2      + " text, "
            + ADDRESS_CITY      + " text, "
            + ADDRESS_STATE      + " text, "
            + ADDRESS_ZIP      + " text, "
            + ADDRESS_COUNTRY      + " text, "
            + ADDRESS_GEO      + " text, "
            + ADDRESS_SOURCES   + " text);";

    public static final String CREATE_TABLE_PHONE = "create table "
            + PHONE_TABLE     + " ("
            + PHONE_ID        + " integer primary key autoincrement, "
            + PHONE_CONTACT_ID    + " integer, "
            + PHONE_TYPE      + " text, "
            + PHONE_VALUE     + " text, "
            + PHONE_SOURCES   + " text);";

    public static final String CREATE_TABLE_URL = "create table "
            + URL_TABLE     + " ("
            + URL_ID        + " integer primary key autoincrement, "
            + URL_CONTACT_ID    + " integer, "
            + URL_TYPE      + " text, "
            + URL_VALUE      + " text, "
            + URL_SOURCES   + " text);";

    public static final String CREATE_TABLE_IM = "create table "
            + IM_TABLE      + " ("
            + IM_ID         + " integer primary key autoincrement, "
            + IM_CONTACT_ID     + " integer, "
            + IM_TYPE      + " text, "
            + IM_VALUE     + " text, "
            + IM_SOURCES    + " text);";

    public static final String CREATE_TABLE_NOTE = "create table "
            + NOTE_TABLE      + " ("
            + NOTE_ID         + " integer primary key autoincrement, "
            + NOTE_CONTACT_ID     + " integer, "
            + NOTE_TYPE      + " text, "
            + NOTE_VALUE     + " text, "
            + NOTE_SOURCES    + " text);";

    public static final String CREATE_TABLE_SOCIAL = "create table "
            + SOCIAL_TABLE     + " ("
            + SOCIAL_ID        + " integer primary key autoincrement, "
            + SOCIAL_CONTACT_ID    + " integer, "
            + SOCIAL_TYPE      + " text, "
            + SOCIAL_VALUE     + " text, "
            + SOCIAL_SOURCES   + " text);";

    /**
     * Only exts carries a context string, and unlike the other child tables it has no sources
     * column.
     */
    public static final String CREATE_TABLE_EXT = "create table "
            + EXT_TABLE     + " ("
            + EXT_ID        + " integer primary key autoincrement, "
            + EXT_CONTACT_ID    + " integer, "
            + EXT_SID      + " text, "
            + EXT_CTX      + " text);";

    public static final String CREATE_TABLE_PROFILE = "create table "
            + PROFILE_TABLE     + " ("
            + PROFILE_ID        + " integer primary key autoincrement, "
            + PROFILE_CONTACT_ID    + " integer, "
            + PROFILE_BIRTH_DATE      + " integer, "
            + PROFILE_BIRTH_MONTH      + " integer, "
            + PROFILE_BIRTH_YEAR      + " integer, "
            + PROFILE_SOURCES   + " text);";

    /**
     * Indexes on contacts.contactId and externalSourceId, and on each child foreign key, keep the
     * per-contact lookups in getContact, deleteContact and the joins from scanning whole tables.
     */
    public static final String CREATE_INDEX_CB_ID =
            "create index index_cb_id on "
                    + CONTACTS_TABLE_NAME + "("
                    + CONTACTS_CB_ID         + ");";

    public static final String CREATE_INDEX_EXT_ID =
            "create index index_ext_id on "
                    + CONTACTS_TABLE_NAME + "("
                    + CONTACTS_EXT_ID + ");";

    public static final String CREATE_INDEX_JOB_FK =
            "create index index_job_fk on "
                    + JOB_TABLE  + "("
                    + JOB_CONTACT_ID         + ");";

    public static final String CREATE_INDEX_EMAIL_FK =
            "create index index_email_fk on "
                    + EMAIL_TABLE  + "("
                    + EMAIL_CONTACT_ID         + ");";

    public static final String CREATE_INDEX_ADDRESS_FK =
            "create index index_address_fk on "
                    + ADDRESS_TABLE  + "("
                    + ADDRESS_CONTACT_ID         + ");";

    public static final String CREATE_INDEX_EXT_FK =
            "create index index_ext_fk on "
                    + EXT_TABLE  + "("
                    + EXT_CONTACT_ID + ");";

    public static final String CREATE_INDEX_SOCIAL_FK =
            "create index index_social_fk on "
                    + SOCIAL_TABLE  + "("
                    + SOCIAL_CONTACT_ID         + ");";

    public static final String CREATE_INDEX_PROFILE_FK =
            "create index index_profile_fk on "
                    + PROFILE_TABLE  + "("
                    + PROFILE_CONTACT_ID         + ");";

    public static final String CREATE_INDEX_PHONE_FK =
            "create index index_phone_fk on "
                    + PHONE_TABLE  + "("
                    + PHONE_CONTACT_ID         + ");";

    public static final String CREATE_INDEX_URL_FK =
            "create index index_url_fk on "
                    + URL_TABLE  + "("
                    + URL_CONTACT_ID         + ");";

    public static final String CREATE_INDEX_IM_FK =
            "create index index_im_fk on "
                    + IM_TABLE  + "("
                    + IM_CONTACT_ID         + ");";

    public static final String CREATE_INDEX_NOTE_FK =
            "create index index_note_fk on "
                    + NOTE_TABLE  + "("
                    + NOTE_CONTACT_ID         + ");";

    /**
     * Values compared with the sortOrder argument of getSignatureList and getAllSignatures, and
     * with the stored CBPreferences.getContactSortOrder.
     */
    public static class CONTACTS_SORT_ORDER {
        public static final int MOST_RECENT = 0;
        public static final int ALPHABETICAL = 1;
    }

    /**
     * Built lazily by getInstance. resetInstance replaces it with a new object and a new helper;
     * the static readers such as getContact always go through whichever instance is current at the
     * time of the call.
     */
    private static CBSigCapData _instance;
    public static CBSigCapData getInstance() {
        if (_instance == null) {
            resetInstance();
        }
        return _instance;
    }

    /**
     * Builds from the application context, so the helper is tied to the application rather than to
     * a screen. References to the previous instance still hold their own helper.
     */
    public static void resetInstance() {
        _instance = new CBSigCapData(CBApplication.getInstance().getApplicationContext());
    }


    /**
     * Any Context works here, but every instance opens the same file, since the helper always gets
     * DATABASE_NAME and DB_VERSION.
     */
    public CBSigCapData(Context ctx) {
        this.dbHelper = new CBDbSQLiteOpenHelper(ctx, DATABASE_NAME, null, DB_VERSION);
        // Get a writeable connection in order to initiate schema creation upon load,
        // then close it right here.
        dbHelper.getWritableDatabase().close();
    }

    // ----------------- Signature Capture ----------------------

    public static final String ACCOUNTS_TABLE = "accounts";
    /**
     * Accounts are keyed by extId, the principal id. Status 1, 2 and 3 are shown by getPrincipals
     * as Completed, JobFailed_NeedsReoauth and Removed, and getConnectedAccounts and
     * getReAuthAccounts select 1 and 2.
     */
    public static final String ACCOUNTS_PRINCIPAL_ID = "extId";
    public static final String ACCOUNTS_USER_ID = "userID";
    public static final String ACCOUNTS_EXT_CTX = "extCtx";
    public static final String ACCOUNTS_TOKEN_TYPE = "tokenType";
    public static final String ACCOUNTS_TOTAL_CONTACTS = "totalContacts";
    public static final String ACCOUNTS_EXT_CTX_VALUE = "extCtxValue";
    public static final String ACCOUNTS_EMAILSCAN = "isEmailScan";
    public static final String ACCOUNTS_STATUS = "status";
    public static final String ACCOUNTS_EMAILSCAN_ENABLED = "isEmailScanEnabled";

    /**
     * The if not exists clause lets both onCreate and the version 2 upgrade step run this
     * statement without failing when the table is already present.
     */
    public static final String CREATE_TABLE_ACCOUNTS = "create table if not exists "
            + ACCOUNTS_TABLE
            + " (" + ACCOUNTS_PRINCIPAL_ID + " text primary key, "
            + ACCOUNTS_USER_ID + " text, "
            + ACCOUNTS_EXT_CTX + " text, "
            + ACCOUNTS_TOTAL_CONTACTS + " integer, "
            + ACCOUNTS_TOKEN_TYPE + " text, "
            + ACCOUNTS_EXT_CTX_VALUE  + " integer, "
            + ACCOUNTS_EMAILSCAN        + " integer, "
            + ACCOUNTS_EMAILSCAN_ENABLED        + " integer, "
            + ACCOUNTS_STATUS  + " integer);";

    /**
     * Keyed by a context string held in a column literally named extCtx, not by the principal id
     * used as the accounts key.
     */
    public static final String ACCOUNT_HISTORY_TABLE = "accounts_history";
    public static final String ACCOUNT_FLASHBACK = "isFlashback";

    // flashbacks, saved and ignored count
    public static final String ACCOUNT_HISTORY_PRINCIPAL_ID = "extCtx";

    /**
     * Both counters default to 0, so a row inserted by one save method still reads 0 for the other
     * counter.
     */
    public static final String ACCOUNT_CONTACTS_SAVED = "saved";
    public static final String ACCOUNT_CONTACTS_IGNORED = "ignored";

    public static final String CREATE_TABLE_ACCOUNT_HISTORY = "create table if not exists "
            + ACCOUNT_HISTORY_TABLE
            + " (" + ACCOUNT_HISTORY_PRINCIPAL_ID + " text primary key, "
            + ACCOUNT_CONTACTS_SAVED + " integer default 0, "
            + ACCOUNT_CONTACTS_IGNORED + " integer default 0, "
            + ACCOUNT_FLASHBACK + " integer);";

    /**
     * Every insert shares one transaction, because the helper hands the same database object to
     * insertContact and its child writers. Existence is tested on syncStagingId, which
     * insertContact fills with signatureId, so a bean already stored or repeated earlier in the
     * same list is skipped: ids a, b, a insert a and b only.
     */
    public void insertContacts(List<SignatureBean> signatureBeanList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();

        for (SignatureBean bean : signatureBeanList) {

            // Do not save the contact, if it exists
            if (!checkContactExists(bean.signatureId))
                insertContact(bean);
        }

        // Marking success before endTransaction is what commits the batch; endTransaction without
        // it rolls every insert back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /*
        Insert a contact into contact tables.
     */
    public void insertContact(SignatureBean signatureBean) {
        // A null bean is ignored. Null first and last names are replaced with empty strings on the
        // bean itself, so the caller sees the change, and the sort and search keys built below
        // never contain the text null.
        if(signatureBean == null){
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        final ContentValues values = new ContentValues();

        // The signature id is stored twice, as contactId and as syncStagingId. checkContactExists
        // and deleteSignatureById look up by syncStagingId, while getContactRowID and
        // getContactContextAndSyncStagingId look up by contactId. The principal id goes to
        // batchId, which getSignatureList and the account joins filter on.
        values.put(CONTACTS_CB_ID        , signatureBean.signatureId);
        values.put(CONTACT_BATCH_ID        , signatureBean.externalPrincipalId);
        values.put(CONTACT_SYNC_STAGING_ID        , signatureBean.signatureId);
        values.put(CREATED_DATE,CBUtil.getMilliFromDate(signatureBean.createdOn));
        values.put(UPDATED_DATE,CBUtil.getMilliFromDate(signatureBean.updatedOn));
        // userId is written as an empty string for every row added here.
        values.put(CONTACTS_USER_ID    , "");

        if(signatureBean.firstName==null)
            signatureBean.firstName="";
        if(signatureBean.lastName == null)
            signatureBean.lastName = "";

        values.put(CONTACTS_FIRST_NAME, signatureBean.firstName);
        values.put(CONTACTS_LAST_NAME   , signatureBean.lastName);
        values.put(CONTACTS_SEARCH_KEY   , getSearchKeyForContact(signatureBean));

        // Sort keys join the names with no separator: first Ann and last Lee give annlee for
        // sortKeyFirst and leeann for sortKeyLast after the lowercasing below.
        String keyFirst = signatureBean.firstName + signatureBean.lastName;
        String keyLast = signatureBean.lastName + signatureBean.firstName;

        // Organization and title are only written when the bean has jobs. With null or empty jobs
        // they are left out of the insert and stay NULL, unlike the empty strings written when
        // jobs exist but none is chosen as primary.
        if (signatureBean.jobs != null && signatureBean.jobs.size() > 0) {

            // get the primary job

            int primaryJobIndexForSignature = CBUtil.getPrimaryJobIndexForSignature(signatureBean.jobs);

            CBContactJobBean primaryJob = null;
            // A negative index from CBUtil.getPrimaryJobIndexForSignature means no primary job,
            // and leads to the branch that stores empty organization and title.
            if (primaryJobIndexForSignature >= 0) {
                primaryJob = signatureBean.jobs.get(primaryJobIndexForSignature).value;
            }

            if (primaryJob != null) {

                // set org name

                if (!CBUtil.isEmpty(primaryJob.organization)) {
                    values.put(CONTACTS_ORGANIZATION, primaryJob.organization);

                    // Only when both names are empty does the organization become the key for both
                    // orders, so a card with just the organization river works sorts under r.
                    if (CBUtil.isEmpty(keyFirst)) {
                        keyFirst = primaryJob.organization;
                        keyLast = primaryJob.organization;
                    }
                } else {
                    values.put(CONTACTS_ORGANIZATION, "");
                }

                if (!CBUtil.isEmpty(primaryJob.title)) {
                    values.put(CONTACTS_TITLE, primaryJob.title);
                } else {
                    values.put(CONTACTS_TITLE, "");
                }

            } else {
                values.put(CONTACTS_ORGANIZATION, "");
                values.put(CONTACTS_TITLE, "");
            }

        }
        // Lowercasing makes ordering by these keys independent of letter case; toLowerCase without
        // an argument uses the default locale.
        values.put(CONTACTS_SORT_KEY_FIRST, keyFirst.toLowerCase());
        values.put(CONTACTS_SORT_KEY_LAST, keyLast.toLowerCase());
        // Every new contact starts with a suggestion count of 0.
        values.put(CONTACTS_SUGGESTION_COUNT, 0);
        // The new row id, narrowed to int, becomes the foreign key for each child row written by
        // the calls that follow.
        final int contactRowId = (int) db.insert(CONTACTS_TABLE_NAME, null, values);
        updateJobsForContact(contactRowId, signatureBean.jobs);
        updateEmailsForContact(contactRowId, signatureBean.emails);
        updatePhonesForContact(contactRowId, signatureBean.phones);
        updateUrlsForContact(contactRowId, signatureBean.urls);
        updateSocialsForContact(contactRowId, signatureBean.socialProfiles);
        updateAddressesForContact(contactRowId, signatureBean.addresses);

    }

    /**
     * A null list is a no-op, and each JobValue's inner bean is inserted. Nothing already stored
     * is removed, so running this twice for one contact stores every job twice; the other list
     * writers below behave the same way.
     */
    public void updateJobsForContact (int contactRowId, ArrayList<SignatureBean.JobValue> jobs) {
        if (jobs == null) {
            return;
        }
        for (SignatureBean.JobValue jobValue : jobs) {
            addJobForContact(contactRowId, jobValue.value);
        }
    }

    /**
     * Same contract as updateJobsForContact: null skips, and each email appends one row.
     */
    public void updateEmailsForContact (int contactRowId, ArrayList<CBEmailBean> emails) {
        if (emails == null) {
            return;
        }
        for (CBEmailBean email : emails) {
            addEmailForContact(contactRowId, email);
        }
    }

    /**
     * Same contract: null skips, and each phone appends one row under the contact id.
     */
    public void updatePhonesForContact (int contactRowId, ArrayList<CBPhoneBean> phones) {
        if (phones == null) {
            return;
        }
        for (CBPhoneBean phone : phones) {
            addPhoneForContact(contactRowId, phone);
        }
    }

    public void updateUrlsForContact (int contactRowId, ArrayList<CBUrlBean> urls) {
        if (urls == null) {
            return;
        }
        for (CBUrlBean url : urls) {
            addUrlForContact(contactRowId, url);
        }
    }

    public void updateAddressesForContact (int contactRowId, ArrayList<CBAddressBean> addresses) {
        if (addresses == null) {
            return;
        }
        for (CBAddressBean address : addresses) {
            addAddressForContact(contactRowId, address);
        }
    }

    /**
     * Same contract: null skips, and each social profile appends one row.
     */
    public void updateSocialsForContact (int contactRowId, ArrayList<CBSocialProfileBean> socialProfiles) {
        if (socialProfiles == null) {
            return;
        }
        for (CBSocialProfileBean social : socialProfiles) {
            addSocialForContact(contactRowId, social);
        }
    }

    /**
     * Same contract: null skips, and each IM appends one row through addImForContact.
     */
    public void updateImsForContact (int contactRowId, ArrayList<CBImBean> ims) {
        if (ims == null) {
            return;
        }
        for (CBImBean im : ims) {
            addImForContact(contactRowId, im);
        }
    }

    /**
     * isPrimary becomes 1 or 0, the form addJobsToContact turns back into a boolean with ==1. The
     * job type and sources columns are not filled here.
     */
    public void addJobForContact(int contactRowId, CBContactJobBean jobValue) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();


        final ContentValues values = new ContentValues();

        values.put(JOB_CONTACT_ID     , contactRowId); //fk
        values.put(JOB_TITLE, jobValue.title);
        values.put(JOB_ORG, jobValue.organization);
        values.put(JOB_IS_PRIMARY, jobValue.isPrimary?1:0);


        db.insert(JOB_TABLE, null, values);
    }

    /**
     * profileType and url land in socialType and socialValue. On read, addSocialsToContact keeps
     * the url but replaces the type.
     */
    public void addSocialForContact(int contactRowId, CBSocialProfileBean socialValue) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();


        final ContentValues values = new ContentValues();

        values.put(SOCIAL_CONTACT_ID     , contactRowId); //fk
        values.put(SOCIAL_TYPE, socialValue.profileType);
        values.put(SOCIAL_VALUE, socialValue.url);


        db.insert(SOCIAL_TABLE, null, values);
    }
    /**
     * Copies type, both lines, city, state, postal code and country; the geo and sources columns
     * are left NULL for rows written here.
     */
    public void addAddressForContact(int contactRowId, CBAddressBean socialValue) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();


        final ContentValues values = new ContentValues();

        values.put(ADDRESS_CONTACT_ID     , contactRowId); //fk
        values.put(ADDRESS_TYPE, socialValue.type);
        values.put(ADDRESS_LINE1, socialValue.address1);
        values.put(ADDRESS_LINE2, socialValue.address2);
        values.put(ADDRESS_CITY   , socialValue.city);
        values.put(ADDRESS_STATE   , socialValue.stateOrProvince);
        values.put(ADDRESS_ZIP   , socialValue.postalCode);
        values.put(ADDRESS_COUNTRY, socialValue.countryName);


        db.insert(ADDRESS_TABLE, null, values);
    }
    /**
     * Stores type and value keyed by the contact row id; addEmailsToContact reads back the same
     * two columns.
     */
    public void addEmailForContact(int contactRowId, CBEmailBean emailValue) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();


        final ContentValues values = new ContentValues();

        values.put(EMAIL_CONTACT_ID     , contactRowId); //fk
        values.put(EMAIL_TYPE, emailValue.type);
        values.put(EMAIL_VALUE, emailValue.value);


        db.insert(EMAIL_TABLE, null, values);
    }

    /**
     * Stores note type and value; addNotesToContact reads them back for getContact.
     */
    public void addNoteForContact(int contactRowId, CBNoteBean noteValue) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();


        final ContentValues values = new ContentValues();

        values.put(NOTE_CONTACT_ID     , contactRowId); //fk
        values.put(NOTE_TYPE, noteValue.type);
        values.put(NOTE_VALUE, noteValue.value);


        db.insert(NOTE_TABLE, null, values);
    }

    /**
     * Stores phone type and value under phoneContactId, the key addPhonesToContact filters on.
     */
    public void addPhoneForContact(int contactRowId, CBPhoneBean phoneValue) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();


        final ContentValues values = new ContentValues();

        values.put(PHONE_CONTACT_ID     , contactRowId); //fk
        values.put(PHONE_TYPE, phoneValue.type);
        values.put(PHONE_VALUE, phoneValue.value);


        db.insert(PHONE_TABLE, null, values);
    }

    public void addUrlForContact(int contactRowId, CBUrlBean urlValue) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();


        final ContentValues values = new ContentValues();

        values.put(URL_CONTACT_ID     , contactRowId); //fk
        values.put(URL_TYPE, urlValue.type);
        values.put(URL_VALUE, urlValue.value);


        db.insert(URL_TABLE, null, values);
    }

    public void addImForContact(int contactRowId, CBImBean imValue) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();


        final ContentValues values = new ContentValues();

        values.put(IM_CONTACT_ID     , contactRowId); //fk
        values.put(IM_TYPE, imValue.type);
        values.put(IM_VALUE, imValue.value);


        db.insert(IM_TABLE, null, values);
    }

    /**
     * Static, so it works through getInstance rather than through any particular object. Each
     * helper fills one part of the bean. A child list stays null when its table has no rows for
     * the id, and an unknown id gives a bean with default fields, since addBaseContact then finds
     * no row.
     */
    public static CBContactBean getContact(final int contactRowID){
        CBContactBean contact = new CBContactBean();
        addBaseContact(contact,contactRowID);
        addJobsToContact(contact,contactRowID);
        addEmailsToContact(contact, contactRowID);
        addPhonesToContact(contact, contactRowID);
        addImsToContact(contact, contactRowID);
        addUrlsToContact(contact, contactRowID);
        addNotesToContact(contact, contactRowID);
        addAddresesToContact(contact, contactRowID);
        addSocialsToContact(contact, contactRowID);
        addProfileToContact(contact, contactRowID);

        return contact;
    }

    private static void addBaseContact(CBContactBean contact, int contactRowID){

        SQLiteDatabase db = CBSigCapData.getInstance().dbHelper.getWritableDatabase();
        Cursor c = null;
        try{
            // Only the first match is read; _id is unique, so there is at most one.
            c   = db.query(CONTACTS_TABLE_NAME,null, CONTACTS_ID+" = ?", new String[]{String.valueOf(contactRowID)},null,null,null);
            if (c.moveToFirst()) {
                contact.contactId = c.getString(c.getColumnIndex(CONTACTS_CB_ID));
                // Flag columns count as true only when they hold exactly 1.
                contact.isDuplicateInSource = (c.getInt(c.getColumnIndex(CONTACTS_IS_DUPLICATE))==1);
                contact.isUnmergeable = (c.getInt(c.getColumnIndex(CONTACTS_IS_UNMERGEABLE))==1);
                contact.isManuallyMerged = (c.getInt(c.getColumnIndex(CONTACTS_IS_MANUAL_MERGED))==1);
                contact.userId = c.getString(c.getColumnIndex(CONTACTS_USER_ID));
                contact.firstName=c.getString(c.getColumnIndex(CONTACTS_FIRST_NAME));
                if(contact.firstName==null)
                    contact.firstName="";
                contact.lastName= c.getString(c.getColumnIndex(CONTACTS_LAST_NAME));
                if(contact.lastName == null)
                    contact.lastName = "";
            }
        }finally{
            if(  c != null && ! c.isClosed()  )
                c.close();
        }
    }

    private static void addJobsToContact(CBContactBean contact, int contactRowID){

        SQLiteDatabase db = CBSigCapData.getInstance().dbHelper.getWritableDatabase();
        Cursor c = null;
        try{
            c   = db.query(JOB_TABLE,null, JOB_CONTACT_ID+" = ?", new String[]{String.valueOf(contactRowID)},null,null,null);
            // The list is created on the first row, so a contact with no jobs keeps jobs null
            // rather than an empty list. The email, note, URL, social, address, phone and IM
            // readers follow the same pattern.
            while (c.moveToNext()) {
                if (contact.jobs == null) {
                    contact.jobs = new ArrayList<CBContactJobBean>();
                }
                CBContactJobBean  job = new CBContactJobBean();
                job.title = c.getString(c.getColumnIndex(JOB_TITLE));
                job.organization = c.getString(c.getColumnIndex(JOB_ORG));
                job.isPrimary = (c.getInt(c.getColumnIndex(JOB_IS_PRIMARY))==1);

                contact.jobs.add(job);
            }
        }finally{
            if(  c != null && ! c.isClosed()  )
                c.close();
        }

    }

    private static void addEmailsToContact(CBContactBean contact, int contactRowID){

        SQLiteDatabase db = CBSigCapData.getInstance().dbHelper.getWritableDatabase();
        Cursor c = null;
        try{
            c   = db.query(EMAIL_TABLE,null, EMAIL_CONTACT_ID+" = ?", new String[]{String.valueOf(contactRowID)},null,null,null);
            while (c.moveToNext()) {
                if (contact.emails == null) {
                    contact.emails = new ArrayList<CBEmailBean>();
                }
                CBEmailBean email = new CBEmailBean();
                email.type = c.getString(c.getColumnIndex(EMAIL_TYPE));
                email.value = c.getString(c.getColumnIndex(EMAIL_VALUE));


                contact.emails.add(email);
            }
        }finally{
            if(  c != null && ! c.isClosed()  )
                c.close();
        }

    }

    private static void addNotesToContact(CBContactBean contact, int contactRowID){

        SQLiteDatabase db = CBSigCapData.getInstance().dbHelper.getWritableDatabase();
        Cursor c = null;
        try{
            c   = db.query(NOTE_TABLE,null, NOTE_CONTACT_ID+" = ?", new String[]{String.valueOf(contactRowID)},null,null,null);
            while (c.moveToNext()) {
                if (contact.notes == null) {
                    contact.notes = new ArrayList<CBNoteBean>();
                }
                CBNoteBean note = new CBNoteBean();
                note.type = c.getString(c.getColumnIndex(NOTE_TYPE));
                note.value = c.getString(c.getColumnIndex(NOTE_VALUE));


                contact.notes.add(note);
            }
        }finally{
            if(  c != null && ! c.isClosed()  )
                c.close();
        }

    }

    private static void addUrlsToContact(CBContactBean contact, int contactRowID){

        SQLiteDatabase db = CBSigCapData.getInstance().dbHelper.getWritableDatabase();
        Cursor c = null;
        try{
            c   = db.query(URL_TABLE,null, URL_CONTACT_ID+" = ?", new String[]{String.valueOf(contactRowID)},null,null,null);
            while (c.moveToNext()) {
                if (contact.urls == null) {
                    contact.urls = new ArrayList<CBUrlBean>();
                }
                CBUrlBean url = new CBUrlBean();
                url.type = c.getString(c.getColumnIndex(URL_TYPE));
                url.value = c.getString(c.getColumnIndex(URL_VALUE));


                contact.urls.add(url);
            }
        }finally{
            if(  c != null && ! c.isClosed()  )
                c.close();
        }

    }

    private static void addSocialsToContact(CBContactBean contact, int contactRowID){

        SQLiteDatabase db = CBSigCapData.getInstance().dbHelper.getWritableDatabase();
        Cursor c = null;
        try{
            c   = db.query(SOCIAL_TABLE,null, SOCIAL_CONTACT_ID+" = ?", new String[]{String.valueOf(contactRowID)},null,null,null);
            while (c.moveToNext()) {
                if (contact.socialProfiles == null) {
                    contact.socialProfiles = new ArrayList<CBSocialProfileBean>();
                }
                CBSocialProfileBean social = new CBSocialProfileBean();
                social.profileType = c.getString(c.getColumnIndex(SOCIAL_TYPE));
                social.url = c.getString(c.getColumnIndex(SOCIAL_VALUE));
                // Whatever type was stored, every social profile comes back with profileType set
                // to other; only the url is carried over from the row.
                social.profileType = "other";

                contact.socialProfiles.add(social);
            }
        }finally{
            if(  c != null && ! c.isClosed()  )
                c.close();
        }

    }

    private static void addAddresesToContact(CBContactBean contact, int contactRowID){

        SQLiteDatabase db = CBSigCapData.getInstance().dbHelper.getWritableDatabase();
        Cursor c = null;
        try{
            c   = db.query(ADDRESS_TABLE,null, ADDRESS_CONTACT_ID+" = ?", new String[]{String.valueOf(contactRowID)},null,null,null);
            while (c.moveToNext()) {
                if (contact.addresses == null) {
                    contact.addresses = new ArrayList<CBAddressBean>();
                }
                // Each address row becomes one bean holding type, both lines, city, state, postal
                // code and country.
                CBAddressBean addr = new CBAddressBean();
                addr.type = c.getString(c.getColumnIndex(ADDRESS_TYPE));
                addr.address1= c.getString(c.getColumnIndex(ADDRESS_LINE1));
                addr.address2= c.getString(c.getColumnIndex(ADDRESS_LINE2));
                addr.city= c.getString(c.getColumnIndex(ADDRESS_CITY));
                addr.stateOrProvince = c.getString(c.getColumnIndex(ADDRESS_STATE));
                addr.postalCode = c.getString(c.getColumnIndex(ADDRESS_ZIP));
                addr.countryName= c.getString(c.getColumnIndex(ADDRESS_COUNTRY));

                c.getString(c.getColumnIndex(ADDRESS_GEO));

                contact.addresses.add(addr);
            }
        }finally{
            if(  c != null && ! c.isClosed()  )
                c.close();
        }

    }

    private static void addPhonesToContact(CBContactBean contact, int contactRowID){

        SQLiteDatabase db = CBSigCapData.getInstance().dbHelper.getWritableDatabase();
        Cursor c = null;
        try{
            c   = db.query(PHONE_TABLE,null, PHONE_CONTACT_ID+" = ?", new String[]{String.valueOf(contactRowID)},null,null,null);
            while (c.moveToNext()) {
                if (contact.phones == null) {
                    contact.phones = new ArrayList<CBPhoneBean>();
                }
                CBPhoneBean phone = new CBPhoneBean();
                phone.type = c.getString(c.getColumnIndex(PHONE_TYPE));
                phone.value = c.getString(c.getColumnIndex(PHONE_VALUE));

                contact.phones.add(phone);
            }
        }finally{
            if(  c != null && ! c.isClosed()  )
                c.close();
        }

    }

    private static void addImsToContact(CBContactBean contact, int contactRowID){

        SQLiteDatabase db = CBSigCapData.getInstance().dbHelper.getWritableDatabase();
        Cursor c = null;
        try{
            c   = db.query(IM_TABLE,null, IM_CONTACT_ID+" = ?", new String[]{String.valueOf(contactRowID)},null,null,null);
            while (c.moveToNext()) {
                if (contact.ims == null) {
                    contact.ims = new ArrayList<CBImBean>();
                }
                CBImBean im = new CBImBean();
                im.type = c.getString(c.getColumnIndex(IM_TYPE));
                im.value = c.getString(c.getColumnIndex(IM_VALUE));

                contact.ims.add(im);
            }
        }finally{
            if(  c != null && ! c.isClosed()  )
                c.close();
        }

    }

    private static void addExtToContact(CBContactBean contact, int contactRowID){

        SQLiteDatabase db = CBSigCapData.getInstance().dbHelper.getWritableDatabase();
        Cursor c = null;
        try{
            c   = db.query(EXT_TABLE,null, EXT_CONTACT_ID+" = ?", new String[]{String.valueOf(contactRowID)},null,null,null);
            while (c.moveToNext()) {
            }
        }finally{
            if(  c != null && ! c.isClosed()  )
                c.close();
        }

    }

    private static void addProfileToContact(CBContactBean contact, int contactRowID){

        SQLiteDatabase db = CBSigCapData.getInstance().dbHelper.getWritableDatabase();
        Cursor c = null;
        try{
            c   = db.query(PROFILE_TABLE,null, PROFILE_CONTACT_ID+" = ?", new String[]{String.valueOf(contactRowID)},null,null,null);
            // Only the first profile row is used. An existing profile bean is reused and its three
            // birth fields are overwritten.
            if (c.moveToFirst()) {
                if (contact.profile == null) {
                    contact.profile = new CBProfileBean();
                }

                contact.profile.birthDay = c.getInt(c.getColumnIndex(PROFILE_BIRTH_DATE));
                contact.profile.birthMonth = c.getInt(c.getColumnIndex(PROFILE_BIRTH_MONTH));
                contact.profile.birthYear = c.getInt(c.getColumnIndex(PROFILE_BIRTH_YEAR));
                c.getString(c.getColumnIndex(PROFILE_SOURCES));

            }
        }finally{
            if(  c != null && ! c.isClosed()  )
                c.close();
        }

    }

    /*
        Delete everything from contacts, job, email, phone etc.
     */
    public void deleteAllContacts(){
        // Clears the contacts table and every child table but leaves accounts, account history and
        // the suggestion tables in place. The deletes run one after another with no enclosing
        // transaction here.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(CONTACTS_TABLE_NAME, null, null);
        db.delete(JOB_TABLE, null, null);
        db.delete(EMAIL_TABLE, null, null);
        db.delete(PHONE_TABLE, null, null);
        db.delete(IM_TABLE, null, null);
        db.delete(URL_TABLE, null, null);
        db.delete(NOTE_TABLE, null, null);
        db.delete(ADDRESS_TABLE, null, null);
        db.delete(EXT_TABLE, null, null);
        db.delete(SOCIAL_TABLE, null, null);
        db.delete(PROFILE_TABLE, null, null);

    }

    /*
        Delete a contact and its related rows.
     */
    public void deleteContact(int contactRowId){
        // Deletes the contacts row and then every child table by its own foreign key column; id 7
        // removes contacts._id 7 and every row whose jobContactId, emailContactId, phoneContactId
        // or profileContactId is 7.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(CONTACTS_TABLE_NAME, CONTACTS_ID + " = ?", new String[]{String.valueOf(contactRowId)});
        db.delete(JOB_TABLE, JOB_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRowId)});
        db.delete(EMAIL_TABLE, EMAIL_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRowId)});
        db.delete(PHONE_TABLE, PHONE_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRowId)});
        db.delete(IM_TABLE, IM_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRowId)});
        db.delete(URL_TABLE, URL_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRowId)});
        db.delete(NOTE_TABLE, NOTE_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRowId)});
        db.delete(ADDRESS_TABLE, ADDRESS_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRowId)});
        db.delete(EXT_TABLE, EXT_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRowId)});
        db.delete(SOCIAL_TABLE, SOCIAL_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRowId)});
        db.delete(PROFILE_TABLE, PROFILE_CONTACT_ID + " = ?", new String[]{String.valueOf(contactRowId)});
    }

    /**
     * Returns an open cursor that the caller must close, limited to rows whose batchId is
     * accountId. MOST_RECENT orders by create_date, newest first. Any other sortOrder uses
     * the stored preference: a value equal to MOST_RECENT (0) picks sortKeyFirst, and anything
     * else picks sortKeyLast. A null accountId becomes the string "null" through String.valueOf.
     */
    public Cursor getSignatureList(final int sortOrder,final String accountId){
        String orderByString;

        if(sortOrder==CONTACTS_SORT_ORDER.MOST_RECENT) {
            orderByString = CREATED_DATE + " DESC";
        }else {
            orderByString =  (CBPreferences.getContactSortOrder()== CONTACTS_SORT_ORDER.MOST_RECENT   ?CONTACTS_SORT_KEY_FIRST : CONTACTS_SORT_KEY_LAST )+ " ASC";
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only these nine columns are in the cursor; callers can read them by name, and other
        // columns such as title or create_date are absent even when used for ordering.
        Cursor c   = db.query(CONTACTS_TABLE_NAME,new String[]{CONTACTS_ID,CONTACTS_CB_ID,CONTACT_BATCH_ID,CONTACTS_SORT_KEY_LAST, CONTACT_SYNC_STAGING_ID, CONTACTS_FIRST_NAME, CONTACTS_LAST_NAME, CONTACTS_SORT_KEY_FIRST, CONTACTS_ORGANIZATION}, CONTACT_BATCH_ID + " = ?", new String[]{String.valueOf(accountId)}, null, null, orderByString);

        return c;
    }

    /**
     * Uses the same ordering choice as getSignatureList but has no batchId filter, so it returns
     * contacts of every account regardless of account status. The caller closes the cursor.
     */
    public Cursor getAllSignatures(final int sortOrder){
        String orderByString;

        if(sortOrder==CONTACTS_SORT_ORDER.MOST_RECENT) {
            orderByString = CREATED_DATE + " DESC";
        }else {
            orderByString =  (CBPreferences.getContactSortOrder()== CONTACTS_SORT_ORDER.MOST_RECENT   ?CONTACTS_SORT_KEY_FIRST : CONTACTS_SORT_KEY_LAST )+ " ASC";
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c   = db.query(CONTACTS_TABLE_NAME,new String[]{CONTACTS_ID,CONTACTS_CB_ID,CONTACT_BATCH_ID,CONTACTS_SORT_KEY_LAST, CONTACT_SYNC_STAGING_ID, CONTACTS_FIRST_NAME, CONTACTS_LAST_NAME, CONTACTS_SORT_KEY_FIRST, CONTACTS_ORGANIZATION}, null,null, null, null, orderByString);

        return c;
    }

    /**
     * Counts contacts whose batchId matches an accounts row with status 1. Because extId is the
     * accounts primary key, each contact joins at most one account, so the row count equals the
     * number of such contacts: 5 contacts under a connected account and 3 under a status 2 account
     * give 5.
     */
    public int getContactCount() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            // Only contacts belonging to connected accounts (status 1)
            c = db.rawQuery("SELECT contacts." + CONTACTS_CB_ID + " FROM contacts INNER JOIN accounts ON contacts."
                    + CONTACT_BATCH_ID  + " = accounts." + ACCOUNTS_PRINCIPAL_ID + " WHERE accounts." + ACCOUNTS_STATUS + " = 1",null);

            // An empty result returns 0 before getCount is reached.
            if (!c.moveToFirst())
                return 0;
            return c.getCount();
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    // Delete the contacts linked to the given context, then its ext rows.
    public void deleteContactsBasedOnContext(String context){
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The contacts rows go first because the subquery finds them through the exts rows of the
        // context, which the second statement removes. Deleting exts first would leave the
        // subquery nothing to match.
        String removeRadius = "DELETE FROM "+CONTACTS_TABLE_NAME+" WHERE contacts._id in (SELECT exts.phoneContactId FROM exts INNER JOIN "
                + CONTACTS_TABLE_NAME+ " ON (exts.phoneContactId = contacts._id) WHERE exts.extCtx = ?)";

        String removeGeofence = "DELETE FROM "+EXT_TABLE+" WHERE "+EXT_CTX+" = ?";

        String []sql ={removeRadius,removeGeofence};
        for(int row=0;row<sql.length;row++){
            // The same single argument binds the ? in both statements; a null context is bound as
            // the text null through String.valueOf.
            db.execSQL(sql[row], new Object[]{String.valueOf(context)});
        }
    }

    /**
     * Contacts are matched on batchId, the column insertContact fills with the principal id, so
     * this removes the account's contacts and then its accounts row, in that order.
     */
    public void deleteAccountByPrincipalId(String extId){
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String removeSignatureQuery = "DELETE FROM "+ CONTACTS_TABLE_NAME +" WHERE " + CONTACT_BATCH_ID + " = ?";

        String removeAccountByPrincipalId = "DELETE FROM "+ ACCOUNTS_TABLE +" WHERE " + ACCOUNTS_PRINCIPAL_ID + " = ?";

        String []sql = {removeSignatureQuery,removeAccountByPrincipalId};

        for(int row=0;row<sql.length;row++){
            db.execSQL(sql[row], new Object[]{String.valueOf(extId)});
        }
    }

    /**
     * Looks up by contactId and returns -1 when nothing matches. If several rows share the id, the
     * one whose firstName sorts lowest wins.
     */
    public int getContactRowID(String contactId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(CONTACTS_TABLE_NAME, new String[]{CONTACTS_ID}, CONTACTS_CB_ID + " = ?", new String[]{String.valueOf(contactId)}, null, null, CONTACTS_FIRST_NAME);
            if (!c.moveToFirst())
                return -1;

            int rowId = c.getInt(c.getColumnIndex(CONTACTS_ID));
            return rowId;
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Matches on syncStagingId and hands the first row's _id to deleteContact, so that contact's
     * child rows are removed too; any further rows with the same staging id stay.
     */
    public void deleteSignatureById(String contactId){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try{
            c = db.query(CONTACTS_TABLE_NAME, new String[]{CONTACTS_ID}, CONTACT_SYNC_STAGING_ID + " = ?", new String[]{contactId}, null, null, null);
            if (c != null && c.moveToFirst()) {
                int contactRowId = c.getInt(0);
                deleteContact(contactRowId);
            }
        }finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Returns the context of the first exts row linked to a contact with this syncStagingId, or an
     * empty string when none is linked, so no match and a stored empty context look the same to
     * the caller.
     */
    public String getContextBasedOnSyncStagingId(String contactId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String Query = "SELECT "+ EXT_CTX+" FROM "+EXT_TABLE +" INNER JOIN "
                +CONTACTS_TABLE_NAME+" ON "+ EXT_TABLE+"."+ EXT_CONTACT_ID+" = "+CONTACTS_TABLE_NAME+"._id"
                + " WHERE "+ CONTACTS_TABLE_NAME +"." + CONTACT_SYNC_STAGING_ID + " = ?";
        String extCtx = "";
        Cursor c = null;
        try{
            c =  db.rawQuery(Query,new String[]{String.valueOf(contactId)});
            if (!c.moveToFirst())
                return "";

            extCtx = c.getString(0);
        }finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return extCtx;
    }

    /**
     * The first argument is compared with contacts.contactId; insertContact stores the same
     * signature id there and in syncStagingId, so for its rows either reading holds. A non-empty
     * ctxId adds a second condition and a second bound value, keeping placeholders and arguments
     * equal in number. The caller closes the returned cursor.
     */
    public Cursor getContactContextAndSyncStagingId(String syncStagingId, String ctxId){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String context = "";
        String[] args = new String[]{String.valueOf(syncStagingId)};
        if(!CBUtil.isEmpty(ctxId)){
            context = " AND "+ EXT_TABLE+"."+ EXT_CTX + " = ?";
            args = new String[]{String.valueOf(syncStagingId), ctxId};
        }
        String query = "SELECT "+CONTACTS_TABLE_NAME+"."+ CONTACT_SYNC_STAGING_ID+", "+ EXT_TABLE+"."+ EXT_CTX+" FROM "+CONTACTS_TABLE_NAME +" INNER JOIN "+ EXT_TABLE+" ON "+CONTACTS_TABLE_NAME+"."+ CONTACTS_ID+ " = " +
                EXT_TABLE+"."+ EXT_CONTACT_ID + " WHERE "+CONTACTS_TABLE_NAME+"." + CONTACTS_CB_ID+ " = ?"+context;
        Cursor c = db.rawQuery(query,args);
        return c;

    }

    /**
     * COUNT DISTINCT on the exts foreign key counts each contact once, even when it has several
     * exts rows with this context. An aggregate always yields one row, so the unchecked
     * moveToFirst lands on it.
     */
    public int getContactCountBasedOnContext(String context){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String query = "SELECT COUNT(DISTINCT "+ EXT_TABLE+"."+ EXT_CONTACT_ID+") AS COUNT FROM "+CONTACTS_TABLE_NAME +" INNER JOIN "
                +EXT_TABLE+" ON "+CONTACTS_TABLE_NAME+"."+ CONTACTS_ID+" = "+EXT_TABLE+"."+EXT_CONTACT_ID
                + " WHERE "+ EXT_TABLE+"."+ EXT_CTX +" = ?";
        Cursor c = null;
        int contactCount = 0;
        try{
            c =  db.rawQuery(query,new String[]{String.valueOf(context)});
            c.moveToFirst();
            contactCount = c.getInt(0);
        }finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return contactCount;
    }

    /**
     * Tests syncStagingId rather than contactId, and returns true when at least one row matches.
     */
    public boolean checkContactExists(String contactId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(CONTACTS_TABLE_NAME, new String[]{CONTACTS_ID}, CONTACT_SYNC_STAGING_ID + " = ?", new String[]{String.valueOf(contactId)}, null, null, null);
            return c.moveToFirst();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Relies on insertContact having replaced null names. For first Ann, last Lee and one job
     * titled Chef at Cafe it builds Ann Lee  Chef Cafe, with two spaces after Lee because the base
     * ends in a space and each part adds one, and returns it lowercased. Null job entries are
     * skipped.
     */
    private String getSearchKeyForContact(SignatureBean contact) {
        StringBuilder builder = new StringBuilder(contact.firstName + " " + contact.lastName + " ");
        if (contact.jobs != null) {
            for (SignatureBean.JobValue jobValue : contact.jobs) {
                if (jobValue == null) {
                    continue;
                }
                if (jobValue.value.title != null) {
                    builder.append(" ");
                    builder.append(jobValue.value.title);
                }
                if (jobValue.value.organization != null) {
                    builder.append(" ");
                    builder.append(jobValue.value.organization);
                }
            }
        }
        return builder.toString().toLowerCase();
    }

    /**
     * Updates when an accounts row with this principal id exists and inserts otherwise, so each
     * principal keeps a single row. The tokenType column receives the principal's jobStatus, and
     * extCtxValue is set to 0 and both email scan flags to 1 on every call.
     */
    public void addAccount(CBExternalPrincipal principal,int status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        final ContentValues values = new ContentValues();

        values.put(ACCOUNTS_PRINCIPAL_ID, principal.externalPrincipalId);
        values.put(ACCOUNTS_USER_ID, principal.oAuthUserId);
        values.put(ACCOUNTS_EXT_CTX, principal.contextType);
        values.put(ACCOUNTS_TOTAL_CONTACTS, principal.totalContacts);
        values.put(ACCOUNTS_TOKEN_TYPE, principal.jobStatus);
        values.put(ACCOUNTS_EXT_CTX_VALUE, 0);
        values.put(ACCOUNTS_EMAILSCAN, 1);
        values.put(ACCOUNTS_EMAILSCAN_ENABLED, 1);
        values.put(ACCOUNTS_STATUS, status);

        if (isSigCapAccountExists(principal.externalPrincipalId))
            /*
                Account exists , so update the account
             */
            db.update(ACCOUNTS_TABLE, values, ACCOUNTS_PRINCIPAL_ID + " = ?", new String[]{principal.externalPrincipalId});
        else
            db.insert(ACCOUNTS_TABLE, null, values);

    }

    /**
     * Existence test on the accounts primary key, used by addAccount to choose between update and
     * insert.
     */
    private boolean isSigCapAccountExists(String principalId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(ACCOUNTS_TABLE, new String[]{ACCOUNTS_PRINCIPAL_ID}, ACCOUNTS_PRINCIPAL_ID + " = ?", new String[]{principalId}, null, null, null);
            return c.moveToFirst();
        } finally {
            if (c != null)
                c.close();
        }
    }
    /*
        Get all accounts from 'accounts' table.
     */
    public Cursor getAccounts(){
        // Returns only the extCtx column of every account, in no set order; the caller closes the
        // cursor.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String query = "SELECT " +ACCOUNTS_EXT_CTX+" FROM "+ACCOUNTS_TABLE;
        return db.rawQuery(query,null);
    }
    /*
        Get principals from 'accounts' table.
     */
    public List<CBExternalPrincipal> getPrincipals(){
        // Builds one principal per accounts row; a null cursor or an empty table gives an empty
        // list. jobStatus is not read from the tokenType column but derived from the status column
        // below.
        ArrayList<CBExternalPrincipal> listOfPrincipals = new ArrayList<CBExternalPrincipal>();
        CBExternalPrincipal principal;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final String query = "SELECT * "+" FROM "+ACCOUNTS_TABLE;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor == null)
            return listOfPrincipals;
        if(cursor.moveToFirst()){
            cursor.moveToFirst();
            try {
                do{
                    principal = new CBExternalPrincipal();
                    int totalContact = cursor.getInt(cursor.getColumnIndex(CBSigCapData.ACCOUNTS_TOTAL_CONTACTS));
                    principal.totalContacts = totalContact;

                    String extPrinId = cursor.getString(cursor.getColumnIndex(CBSigCapData.ACCOUNTS_PRINCIPAL_ID));
                    principal.externalPrincipalId = extPrinId;

                    String authUserId = cursor.getString(cursor.getColumnIndex(CBSigCapData.ACCOUNTS_USER_ID));
                    principal.oAuthUserId = authUserId;

                    String extCtx = cursor.getString(cursor.getColumnIndex(CBSigCapData.ACCOUNTS_EXT_CTX));
                    principal.contextType = extCtx;

                    int connectionStatus = cursor.getInt(cursor.getColumnIndex(CBSigCapData.ACCOUNTS_STATUS));

                    // Status 1, 2 and 3 map to fixed job status strings, and any other number
                    // gives an empty string.
                    switch(connectionStatus){
                        case 1:
                            principal.jobStatus = "Completed";
                            break;
                        case 2:
                            principal.jobStatus = "JobFailed_NeedsReoauth";
                            break;
                        case 3:
                            principal.jobStatus = "Removed";
                            break;
                        default:
                            principal.jobStatus = "";
                            break;
                    }

                    listOfPrincipals.add(principal);
                }while(cursor.moveToNext());
            }finally{
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return listOfPrincipals;
    }

    /**
     * Returns null when no row matches. Otherwise only id, user id, context and total contacts are
     * filled in, so jobStatus keeps whatever the new CBExternalPrincipal starts with.
     */
    public CBExternalPrincipal getPrincipalById(String principalId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        CBExternalPrincipal principal = new CBExternalPrincipal();
        Cursor c = null;
        try {
            c = db.query(ACCOUNTS_TABLE, new String[]{ACCOUNTS_PRINCIPAL_ID, ACCOUNTS_USER_ID, ACCOUNTS_EXT_CTX, ACCOUNTS_TOTAL_CONTACTS}, ACCOUNTS_PRINCIPAL_ID + " = ?", new String[]{principalId}, null, null, null);
            if (c == null || !c.moveToFirst())
                return null;
            c.moveToFirst();
            principal.totalContacts = c.getInt(c.getColumnIndex(ACCOUNTS_TOTAL_CONTACTS));
            principal.externalPrincipalId = c.getString(c.getColumnIndex(ACCOUNTS_PRINCIPAL_ID));
            principal.oAuthUserId = c.getString(c.getColumnIndex(ACCOUNTS_USER_ID));
            principal.contextType = c.getString(c.getColumnIndex(ACCOUNTS_EXT_CTX));
        } finally {
            if (c != null)
                c.close();
        }
        return principal;
    }

    /**
     * Returns the context strings of history rows whose flashback flag is 1; the caller closes the
     * cursor.
     */
    public  Cursor getAccountsInFlashback(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String query = "SELECT "+ACCOUNT_HISTORY_PRINCIPAL_ID+" FROM "+ACCOUNT_HISTORY_TABLE+" WHERE "+ACCOUNT_FLASHBACK +" = 1";
        return db.rawQuery(query,null);
    }

    /**
     * Principal ids of accounts with status 1; the caller closes the cursor.
     */
    public Cursor getConnectedAccounts(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String query = "SELECT "+ACCOUNTS_PRINCIPAL_ID+" FROM "+ACCOUNTS_TABLE+" WHERE "+ACCOUNTS_STATUS+" = 1";
        return db.rawQuery(query,null);
    }
    /**
     * Principal ids of accounts with status 2, the value getPrincipals shows as
     * JobFailed_NeedsReoauth; the caller closes the cursor.
     */
    public Cursor getReAuthAccounts(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String query = "SELECT "+ACCOUNTS_PRINCIPAL_ID+" FROM "+ACCOUNTS_TABLE+" WHERE "+ACCOUNTS_STATUS+" = 2";
        return db.rawQuery(query,null);
    }

    /**
     * Filters on the accounts context column, not on extId. Returns -1 when nothing matches, and
     * the first row's status when several accounts share a context.
     */
    public int getAccountStatusById(String extCtx){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try{
            c = db.query(ACCOUNTS_TABLE,new String[]{ACCOUNTS_STATUS},ACCOUNTS_EXT_CTX + " = ?", new String[]{String.valueOf(extCtx)},null,null,null);
            if(!c.moveToFirst())
                return -1;
            int status = c.getInt(c.getColumnIndex(ACCOUNTS_STATUS));
            return status;
        }finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Looks up by context and returns the first matching account's user id, or null when none
     * matches.
     */
    public String getAccountUserId(String extCtx) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(ACCOUNTS_TABLE, new String[]{ACCOUNTS_USER_ID}, ACCOUNTS_EXT_CTX + " = ?", new String[]{String.valueOf(extCtx)}, null, null, null);
            if (!c.moveToFirst())
                return null;
            String status = c.getString(c.getColumnIndex(ACCOUNTS_USER_ID));
            return status;
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Collects every non-null user id in accounts. It takes its database through getInstance, so
     * even when called on another instance it reads the current singleton's helper.
     */
    public ArrayList<String> getAccountUserIds() {
        ArrayList<String> mListIds = new ArrayList<String>();

        SQLiteDatabase db = CBSigCapData.getInstance().dbHelper.getWritableDatabase();

        Cursor c = null;
        try {
            c = db.query(ACCOUNTS_TABLE, new String[]{ACCOUNTS_USER_ID}, null, null, null, null, null);
            while (c.moveToNext()) {
                if (c.getString(c.getColumnIndex(ACCOUNTS_USER_ID)) != null) {
                    mListIds.add(c.getString(c.getColumnIndex(ACCOUNTS_USER_ID)));
                }
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return mListIds;
    }

    /**
     * Looks up by user id and returns the first matching account's context, or null when none
     * matches.
     */
    public String getAccountContextType(String userId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(ACCOUNTS_TABLE, new String[]{ACCOUNTS_EXT_CTX}, ACCOUNTS_USER_ID + " = ?", new String[]{String.valueOf(userId)}, null, null, null);
            if (!c.moveToFirst())
                return null;
            String accountContext = c.getString(c.getColumnIndex(ACCOUNTS_EXT_CTX));
            return accountContext;
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * COUNT(*) of accounts whose status is 1, bound as the string 1.
     */
    public int getConnectedAccountCount(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(ACCOUNTS_TABLE, new String[]{"COUNT(*)"}, ACCOUNTS_STATUS + " = ?", new String[]{String.valueOf(1)}, null, null, null);
            if (!c.moveToFirst())
                return 0;
            int counter = c.getInt(0);
            return counter;
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }
    /**
     * LIKE with % on both sides matches context anywhere in extCtx, and SQLite's LIKE ignores
     * ASCII case: context work counts an account whose context is Work2. Any % or _ inside context
     * also acts as a wildcard.
     */
    public int getConnectedAccountCountBasedOnContext(String context){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(ACCOUNTS_TABLE, new String[]{"COUNT(*)"}, ACCOUNTS_STATUS + " = ? AND " + ACCOUNTS_EXT_CTX + " LIKE ?", new String[]{String.valueOf(1), "%" + context + "%"}, null, null, null);
            if (!c.moveToFirst())
                return 0;
            int counter = c.getInt(0);
            return counter;
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }
    /**
     * status >= 0 counts every account with a non-negative status and leaves out rows whose status
     * is NULL.
     */
    public int getAccountCount(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try{
            c = db.query(ACCOUNTS_TABLE,new String[]{"COUNT(*)"},ACCOUNTS_STATUS + " >= 0",null,null,null,null);
            if (!c.moveToFirst())
                return 0;
            int counter = c.getInt(0);
            return counter;
        }finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Same filter as getAccountCount plus the case-insensitive substring match on context used by
     * getConnectedAccountCountBasedOnContext.
     */
    public int getAccountCountBasedOnContext(String context){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try{
            c = db.query(ACCOUNTS_TABLE,new String[]{"COUNT(*)"},ACCOUNTS_STATUS + " >= 0 AND " + ACCOUNTS_EXT_CTX + " LIKE ?",new String[]{"%" + context + "%"},null,null,null);
            if (!c.moveToFirst())
                return 0;
            int counter = c.getInt(0);
            return counter;
        }finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * The argument is compared with the status column. Returns the extCtxValue of the first
     * account with that status, or -1 when no account has it; addAccount writes 0 to that column
     * on every call.
     */
    public int getAccountContextValue(int ctx) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(ACCOUNTS_TABLE, new String[]{ACCOUNTS_EXT_CTX_VALUE}, ACCOUNTS_STATUS + " = ?", new String[]{String.valueOf(ctx)}, null, null, null);
            if (!c.moveToFirst())
                return -1;
            int status = c.getInt(c.getColumnIndex(ACCOUNTS_EXT_CTX_VALUE));
            return status;
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * The status is written into the SQL text as a quoted literal. LIKE without wildcards then
     * matches rows whose status reads as that number, so 2 finds accounts with status 2. COUNT
     * always returns a row, which the unchecked moveToFirst relies on.
     */
    public boolean hasAccountStatus(int status){

        boolean hasStatus = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final String selQuery = "SELECT COUNT(*) FROM " + ACCOUNTS_TABLE + " WHERE " + ACCOUNTS_STATUS + " LIKE " + "'" + status + "'";

        Cursor c = null;
        try{
            c = db.rawQuery(selQuery,null);
            c.moveToFirst();
            int count = c.getInt(0);
            if(count>=1)
                hasStatus = true;
            else
                hasStatus =false;
        }finally {
            if (c != null && !c.isClosed())
                c.close();
        }

        return hasStatus;
    }

    /*
     Delete every row of table"accounts"
 */
    public void deleteAllAccounts(){
        // Removes every account but leaves the contacts stored under them.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(ACCOUNTS_TABLE, null, null);
    }

    /**
     * An empty context is ignored. The row is updated or inserted by context, and only the saved
     * column is written, so an existing ignored count and flashback flag survive an update, while
     * a new row takes ignored 0 from its default.
     */
    public void saveSigCapSavedCount(String context, int savedCount) {
        if (CBUtil.isEmpty(context)) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        final ContentValues values = new ContentValues();

        values.put(ACCOUNT_HISTORY_PRINCIPAL_ID, context);
        values.put(ACCOUNT_CONTACTS_SAVED, savedCount);

        if (isContextExistsForSavedAndIgnoreCapture(context))
            db.update(ACCOUNT_HISTORY_TABLE, values, ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?", new String[]{context});
        else
            db.insert(ACCOUNT_HISTORY_TABLE, null, values);

        // After the write, pending and total saved figures go to analytics. Pending comes from
        // getContactCount and the total from the SUM over all history rows, so both already
        // include this save.
        CBAnalytics.getInstance().addIdentityParams("AppCount - ContactSaver Pending", String.valueOf(getContactCount()));
        CBAnalytics.getInstance().addIdentityParams("AppCount -  ContactSaver Total Saved", String.valueOf(getAllSigCapSavedCount()));
        CBAnalytics.getInstance().updateUserProperty("email capture - total pending", getContactCount());
        CBAnalytics.getInstance().updateUserProperty("email capture - total saved", getAllSigCapSavedCount());
    }

    /**
     * Returns 0 for a context that has no history row.
     */
    public int getSigCapSavedCount(String context) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(ACCOUNT_HISTORY_TABLE, new String[]{ACCOUNT_CONTACTS_SAVED}, ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?", new String[]{context}, null, null, null);
            if (!c.moveToFirst())
                return 0;
            return c.getInt(c.getColumnIndex(ACCOUNT_CONTACTS_SAVED));
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Mirror of saveSigCapSavedCount for the ignored column: only ignored is written, saved and
     * the flag survive an update, and a new row takes saved 0 from its default.
     */
    public void saveSigCapIgnoredCount(String context, int ignoredCount) {
        if (CBUtil.isEmpty(context)) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        final ContentValues values = new ContentValues();

        values.put(ACCOUNT_HISTORY_PRINCIPAL_ID, context);
        values.put(ACCOUNT_CONTACTS_IGNORED, ignoredCount);

        if (isContextExistsForSavedAndIgnoreCapture(context))
            db.update(ACCOUNT_HISTORY_TABLE, values, ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?", new String[]{context});
        else
            db.insert(ACCOUNT_HISTORY_TABLE, null, values);

        // Reports pending and total ignored after the write, both read back from the database.
        CBAnalytics.getInstance().addIdentityParams("AppCount - ContactSaver Pending", String.valueOf(getContactCount()));
        CBAnalytics.getInstance().addIdentityParams("AppCount -  ContactSaver Total Ignored", String.valueOf(getAllSigCapIgnoredCount()));
        CBAnalytics.getInstance().updateUserProperty("email capture - total pending", getContactCount());
        CBAnalytics.getInstance().updateUserProperty("email capture - total ignored", getAllSigCapIgnoredCount());
    }

    /**
     * Returns 0 for a context that has no history row.
     */
    public int getSigCapIgnoredCount(String context) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(ACCOUNT_HISTORY_TABLE, new String[]{ACCOUNT_CONTACTS_IGNORED}, ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?", new String[]{context}, null, null, null);
            if (!c.moveToFirst())
                return 0;
            return c.getInt(c.getColumnIndex(ACCOUNT_CONTACTS_IGNORED));
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Shared existence test for the three history writers, matched on the context column that
     * serves as the table's primary key.
     */
    private boolean isContextExistsForSavedAndIgnoreCapture(String context) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(ACCOUNT_HISTORY_TABLE, new String[]{ACCOUNT_HISTORY_PRINCIPAL_ID}, ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?", new String[]{context}, null, null, null);
            return c.moveToFirst();
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Sums saved across every context. On an empty table SUM gives one row holding NULL rather
     * than no rows.
     */
    public int getAllSigCapSavedCount() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(ACCOUNT_HISTORY_TABLE, new String[]{"SUM(" + ACCOUNT_CONTACTS_SAVED + ")"}, null, null, null, null, null);
            if (!c.moveToFirst())
                return 0;
            return c.getInt(0);
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Sums ignored across every context, with the same single-row result as
     * getAllSigCapSavedCount.
     */
    public int getAllSigCapIgnoredCount() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(ACCOUNT_HISTORY_TABLE, new String[]{"SUM(" + ACCOUNT_CONTACTS_IGNORED + ")"}, null, null, null, null, null);
            if (!c.moveToFirst())
                return 0;
            return c.getInt(0);
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Writes the flag as 1 or 0 with the same update-or-insert on context; a new row takes saved
     * and ignored 0 from their defaults, and an update leaves the counters alone.
     */
    public void updateFlashbackStatus(String context, boolean isFlashback) {
        if (CBUtil.isEmpty(context)) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        final ContentValues values = new ContentValues();

        values.put(ACCOUNT_HISTORY_PRINCIPAL_ID, context);
        values.put(ACCOUNT_FLASHBACK, isFlashback ? 1 : 0);

        if (isContextExistsForSavedAndIgnoreCapture(context))
            db.update(ACCOUNT_HISTORY_TABLE, values, ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?", new String[]{context});
        else
            db.insert(ACCOUNT_HISTORY_TABLE, null, values);
    }

    /**
     * False when no row exists for the context as well as when its flag is anything other than 1.
     */
    public boolean getFlashbackStatus(String context) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(ACCOUNT_HISTORY_TABLE, new String[]{ACCOUNT_FLASHBACK}, ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?", new String[]{context}, null, null, null);
            return c.moveToFirst() && c.getInt(c.getColumnIndex(ACCOUNT_FLASHBACK)) == 1;
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * True when at least one context has its flag set to 1.
     */
    public boolean hasFlashback() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(ACCOUNT_HISTORY_TABLE, new String[]{"COUNT(*)"}, ACCOUNT_FLASHBACK + " = ?", new String[]{String.valueOf(1)}, null, null, null);
            return c.moveToFirst() && c.getInt(0) >= 1;
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Reads column 0, which is isFlashback because it is the only column projected; an empty
     * context returns false without a query.
     */
    public boolean hasFlashbackBasedOnContext(String context) {
        if (CBUtil.isEmpty(context)) {
            return false;
        }
        boolean hasFlashback = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(ACCOUNT_HISTORY_TABLE, new String[]{ACCOUNT_FLASHBACK}, ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?", new String[]{context}, null, null, null);
            if (c.moveToFirst() && c.getInt(0) == 1)
                hasFlashback = true;
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return hasFlashback;
    }

    /**
     * Counts flags above 0. updateFlashbackStatus writes only 0 or 1, so this is the number of
     * contexts that hasFlashback and getFlashbackStatus see as set.
     */
    public int getFlashbackAccountsCount() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(ACCOUNT_HISTORY_TABLE, new String[]{"COUNT(*)"}, ACCOUNT_FLASHBACK + " > 0", null, null, null, null);
            if (!c.moveToFirst())
                return 0;
            return c.getInt(0);
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Removes one context's history row; a null context is bound as the text null through
     * String.valueOf.
     */
    public void deleteAccountHistoryByPrincipalId(String context) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + ACCOUNT_HISTORY_TABLE + " WHERE " + ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?", new Object[]{String.valueOf(context)});
    }

    /**
     * Clears every history row, so saved, ignored and flashback values start again from their
     * defaults on the next write.
     */
    public void deleteAllSavedIgnoredContacts() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(ACCOUNT_HISTORY_TABLE, null, null);
    }

    /**
     * Clears contacts with their child rows, accounts and history from the database, then resets
     * the related preferences to 0 or empty strings. The suggestion tables are left in place.
     */
    public void deleteForLogout() {
        deleteAllContacts();
        deleteAllAccounts();
        CBPreferences.saveContactSaverStatus(0);
        deleteAllSavedIgnoredContacts();
        CBPreferences.saveSigCapSelectedEmail("");
        CBPreferences.saveSigCapMasterEmail("");
        CBPreferences.saveSigCapSelectedPrincipalId("");
        CBPreferences.saveSigCapSavedContactsCount(0);
    }

    //--------------------------- DB helper class ----------------------------

    public static class CBDbSQLiteOpenHelper extends SQLiteOpenHelper {

        /**
         * Only records name, factory and version; the file is opened, and onCreate or onUpgrade
         * run, on the first getWritableDatabase call, which the CBSigCapData constructor makes.
         */
        public CBDbSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);

        }
        /**
         * Runs only when the file has no schema yet. Each table is followed by its index, since
         * CREATE INDEX needs the table. The suggestion constants used below are declared at the
         * end of the class, but as compile-time constant strings their position does not matter.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Create structure
            db.execSQL(CREATE_TABLE_CONTACTS);
            db.execSQL(CREATE_INDEX_CB_ID);
            db.execSQL(CREATE_INDEX_EXT_ID);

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

            db.execSQL(CBSigCapData.CREATE_TABLE_ACCOUNTS);
            db.execSQL(CBSigCapData.CREATE_TABLE_ACCOUNT_HISTORY);

            db.execSQL(CREATE_TABLE_SUGGESTION);
            db.execSQL(CREATE_INDEX_SUGGESTION_FK);

            db.execSQL(CREATE_TABLE_SUGGESTION_EMAIL);
            db.execSQL(CREATE_INDEX_SUGGESTION_EMAIL_FK);

            db.execSQL(CREATE_TABLE_SUGGESTION_PHONE);
            db.execSQL(CREATE_INDEX_SUGGESTION_PHONE_FK);

            db.execSQL(CREATE_TABLE_SUGGESTION_JOB);
            db.execSQL(CREATE_INDEX_SUGGESTION_JOB_FK);

        }

        /**
         * Applies each step after the stored version in turn: from 1 to 2, ++oldVersion gives 2,
         * case 2 creates the accounts and history tables, then 3 exceeds 2 and the loop stops. A
         * later version needs its own case with the next number.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if (oldVersion > newVersion) throw new UnsupportedOperationException("Old version on new db - BAD!");
            // Switch updates by version   assumes sequencial versions
            while (++oldVersion <= newVersion) {
                switch (oldVersion) {
                    case 2:
                        db.execSQL(CBSigCapData.CREATE_TABLE_ACCOUNTS);
                        db.execSQL(CBSigCapData.CREATE_TABLE_ACCOUNT_HISTORY);

                }
            }
        }
    }

    // ----------------- Suggestion tables ----------------------

    private static final String SUGGESTION_TABLE = "suggestion";
    /**
     * Suggestion rows are linked to their email, phone and job detail rows through suggestionId,
     * which each detail table indexes; the suggestion table itself is indexed on
     * suggestionContactId.
     */
    private static final String SUGGESTION_ID = "_id";
    private static final String SUGGESTION_CONTACT_ID = "suggestionContactId";
    private static final String SUGGESTION_ID_KEY = "suggestionId";
    private static final String SUGGESTION_CREATED_ON = "suggestionCreatedOn";
    private static final String SUGGESTION_RANK = "suggestionRank";

    private static final String SUGGESTION_EMAIL_TABLE = "suggestionEmail";
    private static final String SUGGESTION_EMAIL_ID = "_id";
    private static final String SUGGESTION_EMAIL_ID_KEY = "suggestionId";
    private static final String SUGGESTION_EMAIL_VALUE_CURRENT = "suggestionEmailCurrent";
    private static final String SUGGESTION_EMAIL_VALUE_SUGGESTED = "suggestionEmailSuggestedValue";
    private static final String SUGGESTION_EMAIL_TYPE_SUGGESTED = "suggestionEmailSuggestedType";
    private static final String SUGGESTION_EMAIL_OPERATION = "suggestionEmailOperation";
    private static final String SUGGESTION_EMAIL_MSG = "suggestionEmailMessage";

    private static final String SUGGESTION_PHONE_TABLE = "suggestionPhone";
    private static final String SUGGESTION_PHONE_ID = "_id";
    private static final String SUGGESTION_PHONE_ID_KEY = "suggestionId";
    private static final String SUGGESTION_PHONE_VALUE_CURRENT = "suggestionPhoneCurrent";
    private static final String SUGGESTION_PHONE_VALUE_SUGGESTED = "suggestionPhoneSuggestedValue";
    private static final String SUGGESTION_PHONE_TYPE_SUGGESTED = "suggestionPhoneSuggestedType";
    private static final String SUGGESTION_PHONE_OPERATION = "suggestionPhoneOperation";
    private static final String SUGGESTION_PHONE_MSG = "suggestionPhoneMessage";

    private static final String SUGGESTION_JOB_TABLE = "suggestionJob";
    private static final String SUGGESTION_JOB_ID = "_id";
    private static final String SUGGESTION_JOB_ID_KEY = "suggestionId";
    private static final String SUGGESTION_JOB_VALUE_CURRENT_TITLE = "suggestionJobTitleCurrent";
    private static final String SUGGESTION_JOB_VALUE_SUGGESTED_TITLE = "suggestionJobTitleSuggestedValue";
    private static final String SUGGESTION_JOB_VALUE_CURRENT_ORG = "suggestionJobOrgCurrent";
    private static final String SUGGESTION_JOB_VALUE_SUGGESTED_ORG = "suggestionJobOrgSuggestedValue";
    private static final String SUGGESTION_JOB_TYPE_SUGGESTED = "suggestionJobSuggestedType";
    private static final String SUGGESTION_JOB_OPERATION = "suggestionJobOperation";
    private static final String SUGGESTION_JOB_MSG = "suggestionJobMessage";

    /**
     * suggestionContactId is declared text here, unlike the integer contact keys of the other
     * child tables.
     */
    private static final String CREATE_TABLE_SUGGESTION = "create table "
            + SUGGESTION_TABLE + " (" + SUGGESTION_ID + " integer primary key autoincrement, "
            + SUGGESTION_CONTACT_ID + " text, "
            + SUGGESTION_ID_KEY          + " text, "
            + SUGGESTION_CREATED_ON + " long, "
            + SUGGESTION_RANK + " real);";

    private static final String CREATE_TABLE_SUGGESTION_EMAIL = "create table "
            + SUGGESTION_EMAIL_TABLE + " (" + SUGGESTION_EMAIL_ID + " integer primary key autoincrement, "
            + SUGGESTION_EMAIL_ID_KEY         + " text, "
            + SUGGESTION_EMAIL_VALUE_CURRENT         + " text, "
            + SUGGESTION_EMAIL_VALUE_SUGGESTED          + " text, "
            + SUGGESTION_EMAIL_TYPE_SUGGESTED + " text, "
            + SUGGESTION_EMAIL_OPERATION    + " text, "
            + SUGGESTION_EMAIL_MSG          + " text);";

    private static final String CREATE_TABLE_SUGGESTION_PHONE = "create table "
            + SUGGESTION_PHONE_TABLE + " (" + SUGGESTION_PHONE_ID + " integer primary key autoincrement, "
            + SUGGESTION_PHONE_ID_KEY         + " text, "
            + SUGGESTION_PHONE_VALUE_CURRENT         + " text, "
            + SUGGESTION_PHONE_VALUE_SUGGESTED          + " text, "
            + SUGGESTION_PHONE_TYPE_SUGGESTED      + " text, "
            + SUGGESTION_PHONE_OPERATION    + " text, "
            + SUGGESTION_PHONE_MSG          + " text);";

    private static final String CREATE_TABLE_SUGGESTION_JOB = "create table "
            + SUGGESTION_JOB_TABLE + " (" + SUGGESTION_JOB_ID + " integer primary key autoincrement, "
            + SUGGESTION_JOB_ID_KEY         + " text, "
            + SUGGESTION_JOB_VALUE_CURRENT_TITLE         + " text, "
            + SUGGESTION_JOB_VALUE_SUGGESTED_TITLE          + " text, "
            + SUGGESTION_JOB_VALUE_CURRENT_ORG         + " text, "
            + SUGGESTION_JOB_VALUE_SUGGESTED_ORG          + " text, "
            + SUGGESTION_JOB_TYPE_SUGGESTED        + " text, "
            + SUGGESTION_JOB_OPERATION    + " text, "
            + SUGGESTION_JOB_MSG          + " text);";

    private static final String CREATE_INDEX_SUGGESTION_FK =
            "create index index_suggestion_fk on "
                    + SUGGESTION_TABLE + "("
                    + SUGGESTION_CONTACT_ID         + ");";

    private static final String CREATE_INDEX_SUGGESTION_EMAIL_FK =
            "create index index_suggestion_email_fk on "
                    + SUGGESTION_EMAIL_TABLE + "("
                    + SUGGESTION_EMAIL_ID_KEY         + ");";

    private static final String CREATE_INDEX_SUGGESTION_PHONE_FK =
            "create index index_suggestion_phone_fk on "
                    + SUGGESTION_PHONE_TABLE + "("
                    + SUGGESTION_PHONE_ID_KEY         + ");";

    private static final String CREATE_INDEX_SUGGESTION_JOB_FK =
            "create index index_suggestion_job_fk on "
                    + SUGGESTION_JOB_TABLE + "("
                    + SUGGESTION_JOB_ID_KEY         + ");";

}
