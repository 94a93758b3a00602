/*
 * Stores contact-update suggestions in four SQLite tables and reads them back into
 * CBSuggestionBean objects: one header row per contact, plus email, phone and job detail rows.
 * putSuggestions first wipes every suggestion row and zeroes the suggestion columns of the
 * contacts table. It then inserts each suggestion whose contact exists and writes per-contact
 * counts back onto contacts, all in one transaction on the database from CBData.getDB().
 * getSuggestion loads a header by contact id and fills its lists from the detail tables, which
 * join on the shared suggestionId column. The static counter CBContactsManager.contactsWithUpdates
 * is reset and incremented during that rebuild.
 */
package com.fenratix.circleback.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.text.TextUtils;

import com.fenratix.circleback.bean.CBSuggestionBean;
import com.fenratix.circleback.bean.CBSuggestionEmailBean;
import com.fenratix.circleback.bean.CBSuggestionJobBean;
import com.fenratix.circleback.bean.CBSuggestionPhoneBean;
import com.fenratix.circleback.bean.CBSuggestionsBean;
import com.fenratix.circleback.core.CBContactsManager;
import com.fenratix.circleback.util.CBUtil;

import java.util.ArrayList;

public class CBSuggestionData {

    /**
     * Header table with one row per stored suggestion, keyed by contact id. Its suggestionId value
     * is what the email, phone and job tables point back to.
     */
    public static final String SUGGESTION_TABLE = "suggestion";
    public static final String SUGGESTION_ID = "_id";
    public static final String SUGGESTION_CONTACT_ID = "suggestionContactId";
    public static final String SUGGESTION_CREATED_ON = "suggestionCreatedOn";
    public static final String SUGGESTION_RANK = "suggestionRank";

    /**
     * The same string is also the column name in all three detail tables. It both identifies the
     * suggestion here and links detail rows to it.
     */
    public static final String SUGGESTION_SUGGESTION_ID = "suggestionId"; // reference to suggestion table

    /**
     * Created-on is stored as epoch milliseconds in a long column and rank as a real. Both are
     * converted on write in putSuggestion and on read in getSuggestion.
     */
    public static final String CREATE_TABLE_SUGGESTION = "create table "
            + SUGGESTION_TABLE + " (" + SUGGESTION_ID + " integer primary key autoincrement, " + SUGGESTION_CONTACT_ID
            + " text, " + SUGGESTION_SUGGESTION_ID + " text, " + SUGGESTION_CREATED_ON + " long, " + SUGGESTION_RANK
            + " real);";

    /**
     * Supports the contactId lookup done by getSuggestion.
     */
    public static final String CREATE_INDEX_SUGGESTION_FK = "create index index_suggestion_fk on " + SUGGESTION_TABLE +
            "(" + SUGGESTION_CONTACT_ID + ");";


    public static final String SUGGESTION_EMAIL_TABLE = "suggestionEmail";

    public static final String SUGGESTION_EMAIL_SUGGESTION_ID = SUGGESTION_SUGGESTION_ID; // reference to suggestion table

    public static final String SUGGESTION_EMAIL_CURRENT_VALUE = "suggestionEmailCurrent";
    public static final String SUGGESTION_EMAIL_SUGGESTED_VALUE = "suggestionEmailSuggestedValue";
    public static final String SUGGESTION_EMAIL_SUGGESTED_TYPE = "suggestionEmailSuggestedType";
    public static final String SUGGESTION_EMAIL_OPERATION = "suggestionEmailOperation";
    public static final String SUGGESTION_EMAIL_MESSAGE = "suggestionEmailMessage";


    /**
     * Each email row holds the current value alongside the suggested value, type and operation.
     * The operation column is also the sort key when rows are read back.
     */
    public static final String CREATE_TABLE_SUGGESTION_EMAIL = "create table "
            + SUGGESTION_EMAIL_TABLE + " (_id integer primary key autoincrement, "
            + SUGGESTION_EMAIL_SUGGESTION_ID + " text, " + SUGGESTION_EMAIL_CURRENT_VALUE
            + " text, " + SUGGESTION_EMAIL_SUGGESTED_VALUE + " text, "
            + SUGGESTION_EMAIL_SUGGESTED_TYPE + " text, " + SUGGESTION_EMAIL_OPERATION
            + " text, " + SUGGESTION_EMAIL_MESSAGE + " text);";


    /**
     * Indexes the suggestionId join column used by addEmailsToSuggestion; the phone and job tables
     * get the matching index below.
     */
    public static final String CREATE_INDEX_SUGGESTION_EMAIL_FK = "create index index_suggestion_email_fk on "
            + SUGGESTION_EMAIL_TABLE + "(" + SUGGESTION_EMAIL_SUGGESTION_ID + ");";


    public static final String SUGGESTION_PHONE_TABLE = "suggestionPhone";

    public static final String SUGGESTION_PHONE_SUGGESTION_ID = SUGGESTION_SUGGESTION_ID; // reference to suggestion table

    public static final String SUGGESTION_PHONE_CURRENT_VALUE = "suggestionPhoneCurrent";
    public static final String SUGGESTION_PHONE_SUGGESTED_VALUE = "suggestionPhoneSuggestedValue";
    public static final String SUGGESTION_PHONE_SUGGESTED_TYPE = "suggestionPhoneSuggestedType";
    public static final String SUGGESTION_PHONE_OPERATION = "suggestionPhoneOperation";
    public static final String SUGGESTION_PHONE_MESSAGE = "suggestionPhoneMessage";

    public static final String CREATE_TABLE_SUGGESTION_PHONE = "create table "
            + SUGGESTION_PHONE_TABLE + " (_id integer primary key autoincrement, "
            + SUGGESTION_PHONE_SUGGESTION_ID + " text, " + SUGGESTION_PHONE_CURRENT_VALUE
            + " text, " + SUGGESTION_PHONE_SUGGESTED_VALUE + " text, "
            + SUGGESTION_PHONE_SUGGESTED_TYPE + " text, " + SUGGESTION_PHONE_OPERATION
            + " text, " + SUGGESTION_PHONE_MESSAGE + " text);";


    public static final String CREATE_INDEX_SUGGESTION_PHONE_FK = "create index index_suggestion_phone_fk on "
            + SUGGESTION_PHONE_TABLE + "(" + SUGGESTION_PHONE_SUGGESTION_ID + ");";



    public static final String SUGGESTION_JOB_TABLE = "suggestionJob";

    public static final String SUGGESTION_JOB_SUGGESTION_ID = SUGGESTION_SUGGESTION_ID; // reference to suggestion table

    public static final String SUGGESTION_JOB_TITLE_CURRENT_VALUE = "suggestionJobTitleCurrent";
    public static final String SUGGESTION_JOB_TITLE_SUGGESTED_VALUE = "suggestionJobTitleSuggestedValue";
    public static final String SUGGESTION_JOB_ORG_CURRENT_VALUE = "suggestionJobOrgCurrent";
    public static final String SUGGESTION_JOB_ORG_SUGGESTED_VALUE = "suggestionJobOrgSuggestedValue";
    public static final String SUGGESTION_JOB_SUGGESTED_TYPE = "suggestionJobSuggestedType";
    public static final String SUGGESTION_JOB_OPERATION = "suggestionJobOperation";
    public static final String SUGGESTION_JOB_MESSAGE = "suggestionJobMessage";

    /**
     * Job rows keep title and organisation as separate current/suggested pairs. putSuggestion
     * compares these when two job rows describe one change.
     */
    public static final String CREATE_TABLE_SUGGESTION_JOB = "create table "
            + SUGGESTION_JOB_TABLE + " (_id integer primary key autoincrement, "
            + SUGGESTION_JOB_SUGGESTION_ID + " text, " + SUGGESTION_JOB_TITLE_CURRENT_VALUE
            + " text, " + SUGGESTION_JOB_TITLE_SUGGESTED_VALUE + " text, "
            + SUGGESTION_JOB_ORG_CURRENT_VALUE + " text, " + SUGGESTION_JOB_ORG_SUGGESTED_VALUE
            + " text, " + SUGGESTION_JOB_SUGGESTED_TYPE + " text, "
            + SUGGESTION_JOB_OPERATION + " text, " + SUGGESTION_JOB_MESSAGE + " text);";


    public static final String CREATE_INDEX_SUGGESTION_JOB_FK = "create index index_suggestion_job_fk on "
            + SUGGESTION_JOB_TABLE + "(" + SUGGESTION_JOB_SUGGESTION_ID + ");";


    /**
     * Returns null when no header row matches cbId. Otherwise it returns a bean whose createdOn is
     * the stored milliseconds as a decimal string, not the text originally passed to
     * putSuggestion. If several header rows match, only the first is used. The cursor is closed in
     * the finally block, including on the early null return, before the detail queries run; those
     * queries run only when a header was found.
     */
    public static CBSuggestionBean getSuggestion(String cbId) {
        CBSuggestionBean suggestion = new CBSuggestionBean();
        Cursor cursor = null;
        try {
            // String.valueOf turns a null cbId into the text "null", so a null id finds no row
            // instead of throwing.
            cursor = CBData.getDB().query(SUGGESTION_TABLE, null, SUGGESTION_CONTACT_ID + " = ?",
                    new String[] {String.valueOf(cbId)}, null, null, null);
            if (cursor.moveToFirst()) {
                suggestion.contactId = cursor.getString(cursor.getColumnIndex(SUGGESTION_CONTACT_ID));
                suggestion.suggestionId = cursor.getString(cursor.getColumnIndex(SUGGESTION_SUGGESTION_ID));
                // Example: if CBUtil.getMilliFromDate turned the written createdOn into 1000, it
                // comes back here as the string "1000".
                suggestion.createdOn = String.valueOf(cursor.getLong(cursor.getColumnIndex(SUGGESTION_CREATED_ON)));
                suggestion.rank = cursor.getFloat(cursor.getColumnIndex(SUGGESTION_RANK));
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // add emails, phones and jobs for this suggestion
        addEmailsToSuggestion(suggestion);
        addPhonesToSuggestion(suggestion);
        addJobsToSuggestion(suggestion);

        return suggestion;
    }

    /**
     * Fetches every email row whose suggestionId equals the header's, ordered by operation text so
     * rows with the same operation come together. The list is created on the first row, so it
     * stays null rather than empty when there are none. Callers must null-check emails, phones and
     * jobInfos.
     */
    private static void addEmailsToSuggestion(CBSuggestionBean suggestion) {
        Cursor cursor = CBData.getDB().query(SUGGESTION_EMAIL_TABLE, null, SUGGESTION_EMAIL_SUGGESTION_ID + " = ?",
                new String[] {String.valueOf(suggestion.suggestionId)}, null, null, SUGGESTION_EMAIL_OPERATION);

        // moveToNext on a fresh cursor moves to the first row, so an empty result skips the loop
        // entirely.
        while (cursor.moveToNext()) {
            if (suggestion.emails == null) {
                suggestion.emails = new ArrayList<CBSuggestionEmailBean>();
            }

            CBSuggestionEmailBean suggestionEmail = new CBSuggestionEmailBean();
            suggestionEmail.currentValue = cursor.getString(cursor.getColumnIndex(SUGGESTION_EMAIL_CURRENT_VALUE));
            suggestionEmail.suggestedValue = cursor.getString(cursor.getColumnIndex(SUGGESTION_EMAIL_SUGGESTED_VALUE));
            suggestionEmail.suggestedType = cursor.getString(cursor.getColumnIndex(SUGGESTION_EMAIL_SUGGESTED_TYPE));
            suggestionEmail.suggestionOperation = cursor.getString(cursor.getColumnIndex(SUGGESTION_EMAIL_OPERATION));
            suggestionEmail.message = cursor.getString(cursor.getColumnIndex(SUGGESTION_EMAIL_MESSAGE));

            suggestion.emails.add(suggestionEmail);
        }

        cursor.close();
    }

    /**
     * Same steps as addEmailsToSuggestion, applied to the phone table to fill suggestion.phones.
     */
    private static void addPhonesToSuggestion(CBSuggestionBean suggestion) {
        Cursor cursor = CBData.getDB().query(SUGGESTION_PHONE_TABLE, null, SUGGESTION_PHONE_SUGGESTION_ID + " = ?",
                new String[] {String.valueOf(suggestion.suggestionId)}, null, null, SUGGESTION_PHONE_OPERATION);

        while (cursor.moveToNext()) {
            if (suggestion.phones == null) {
                suggestion.phones = new ArrayList<CBSuggestionPhoneBean>();
            }
            CBSuggestionPhoneBean suggestionPhone = new CBSuggestionPhoneBean();
            suggestionPhone.currentValue = cursor.getString(cursor.getColumnIndex(SUGGESTION_PHONE_CURRENT_VALUE));
            suggestionPhone.suggestedValue = cursor.getString(cursor.getColumnIndex(SUGGESTION_PHONE_SUGGESTED_VALUE));
            suggestionPhone.suggestedType = cursor.getString(cursor.getColumnIndex(SUGGESTION_PHONE_SUGGESTED_TYPE));
            suggestionPhone.suggestionOperation = cursor.getString(cursor.getColumnIndex(SUGGESTION_PHONE_OPERATION));
            suggestionPhone.message = cursor.getString(cursor.getColumnIndex(SUGGESTION_PHONE_MESSAGE));

            suggestion.phones.add(suggestionPhone);
        }

        cursor.close();
    }

    /**
     * Fills jobInfos. The organisation columns map to the bean's company fields and the
     * suggested-type column to its type field.
     */
    private static void addJobsToSuggestion(CBSuggestionBean suggestion) {
        Cursor cursor = CBData.getDB().query(SUGGESTION_JOB_TABLE, null, SUGGESTION_JOB_SUGGESTION_ID + " = ?",
                new String[] {String.valueOf(suggestion.suggestionId)}, null, null, SUGGESTION_JOB_OPERATION);

        while (cursor.moveToNext()) {
            if (suggestion.jobInfos == null) {
                suggestion.jobInfos = new ArrayList<CBSuggestionJobBean>();
            }

            CBSuggestionJobBean suggestionJobInfo = new CBSuggestionJobBean();
            suggestionJobInfo.titleCurrentValue = cursor.getString(cursor.getColumnIndex(SUGGESTION_JOB_TITLE_CURRENT_VALUE));
            suggestionJobInfo.titleSuggestedValue = cursor.getString(cursor.getColumnIndex(SUGGESTION_JOB_TITLE_SUGGESTED_VALUE));
            suggestionJobInfo.companyCurrentValue = cursor.getString(cursor.getColumnIndex(SUGGESTION_JOB_ORG_CURRENT_VALUE));
            suggestionJobInfo.companySuggestedValue = cursor.getString(cursor.getColumnIndex(SUGGESTION_JOB_ORG_SUGGESTED_VALUE));
            suggestionJobInfo.type = cursor.getString(cursor.getColumnIndex(SUGGESTION_JOB_SUGGESTED_TYPE));
            suggestionJobInfo.suggestionOperation = cursor.getString(cursor.getColumnIndex(SUGGESTION_JOB_OPERATION));
            suggestionJobInfo.message = cursor.getString(cursor.getColumnIndex(SUGGESTION_JOB_MESSAGE));

            suggestion.jobInfos.add(suggestionJobInfo);
        }

        cursor.close();
    }

    /**
     * Sets the in-memory update counter to 0 and deletes all suggestion rows. It also sets
     * suggestionCount, suggestionRank and suggestionSortDate to 0 on every contact row, since the
     * update has no where clause. putSuggestions calls it inside its transaction, so a rollback
     * undoes the table changes; the counter is a plain static field outside that transaction.
     */
    private static boolean resetSuggestions() {
        CBContactsManager.contactsWithUpdates = 0;
        deleteAllSuggestions();

        SQLiteDatabase db = CBData.getDB();
        ContentValues contactValues = new ContentValues();
        contactValues.put("suggestionCount", 0);
        contactValues.put("suggestionRank", 0);
        contactValues.put("suggestionSortDate", 0);

        int rows = db.update("contacts", contactValues, null, null);

        return (rows >= 0);
    }

    /**
     * Removes every row from the header table and all three detail tables. The suggestion columns
     * on contacts are untouched here, which is why resetSuggestions zeroes them separately.
     */
    public static void deleteAllSuggestions() {
        SQLiteDatabase db = CBData.getDB();
        db.delete(SUGGESTION_TABLE, null, null);
        db.delete(SUGGESTION_EMAIL_TABLE, null, null);
        db.delete(SUGGESTION_PHONE_TABLE, null, null);
        db.delete(SUGGESTION_JOB_TABLE, null, null);
    }

    /**
     * Hides a contact's suggestions by setting its suggestionCount to 0 without deleting the
     * suggestion rows, so getSuggestion can still load them. Returns true only when a contact row
     * with contactId equal to cbId was updated.
     */
    public static boolean ignoreSuggestion(String cbId) {
        SQLiteDatabase db = CBData.getDB();
        ContentValues contactValues = new ContentValues();
        contactValues.put("suggestionCount", 0);

        int rows = db.update("contacts" ,contactValues, "contactId = ?", new String[] {cbId});

        return (rows > 0);
    }

    /**
     * Replaces the whole stored suggestion set with the given batch. A suggestion is stored only
     * if it has a contact id and CBData.getContact finds that contact. A null suggestions list
     * still runs the reset and leaves nothing stored. A SQLiteDatabaseLockedException from any
     * step is printed and swallowed, and the caller gets no result either way.
     */
    public static void putSuggestions(CBSuggestionsBean suggestions) {

        try {
            // end any transaction still open before starting a new one
            SQLiteDatabase testDb = CBData.getDB();
            // Calling endTransaction on a transaction never marked successful rolls that
            // transaction's changes back before the new one starts.
            if (testDb != null && testDb.inTransaction()) {
                testDb.endTransaction();
            }
            SQLiteDatabase db = CBData.getDB();
            // Everything from the reset to the last putSuggestion commits together. An exception
            // before setTransactionSuccessful makes the endTransaction in the finally roll it all
            // back.
            db.beginTransaction();
            try {

            resetSuggestions();

            if (suggestions.suggestions != null) {
                for (CBSuggestionBean suggestion : suggestions.suggestions) {
                    if (suggestion.contactId != null && CBData.getContact(suggestion.contactId) != null) {
                        boolean success = putSuggestion(suggestion);
                        if (success) {
                            // Counts contacts, not changes: a contact with three suggested edits
                            // still adds one.
                            CBContactsManager.contactsWithUpdates++;
                        }
                    }
                }
            }

            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the header row, then one row per email, phone and job entry. It then writes the
     * change count, rank and sort date onto the contact whose contactId matches. createdOn goes
     * through CBUtil.getMilliFromDate for both the header and suggestionSortDate, so the two hold
     * the same value.
     */
    private static boolean putSuggestion(CBSuggestionBean suggestion) {
        SQLiteDatabase db = CBData.getDB();

        ContentValues suggestionValues = new ContentValues();
        suggestionValues.put(SUGGESTION_CONTACT_ID, suggestion.contactId);
        suggestionValues.put(SUGGESTION_SUGGESTION_ID, suggestion.suggestionId);
        suggestionValues.put(SUGGESTION_CREATED_ON, CBUtil.getMilliFromDate(suggestion.createdOn));
        suggestionValues.put(SUGGESTION_RANK, suggestion.rank);

        db.insert(SUGGESTION_TABLE, null, suggestionValues);

        // One is added per detail entry the loops insert; for example, two emails and one phone
        // give 3 before any job adjustment.
        int suggestionCount = 0;

        if (suggestion.emails != null && suggestion.emails.size() > 0) {
            for (CBSuggestionEmailBean email : suggestion.emails) {
                ContentValues suggestionEmailValues = new ContentValues();
                suggestionEmailValues.put(SUGGESTION_EMAIL_SUGGESTION_ID, suggestion.suggestionId);
                suggestionEmailValues.put(SUGGESTION_EMAIL_CURRENT_VALUE, email.currentValue);
                suggestionEmailValues.put(SUGGESTION_EMAIL_SUGGESTED_VALUE, email.suggestedValue);
                suggestionEmailValues.put(SUGGESTION_EMAIL_SUGGESTED_TYPE, email.suggestedType);
                suggestionEmailValues.put(SUGGESTION_EMAIL_OPERATION, email.suggestionOperation);
                suggestionEmailValues.put(SUGGESTION_EMAIL_MESSAGE, email.message);

                db.insert(SUGGESTION_EMAIL_TABLE, null, suggestionEmailValues);
                suggestionCount++;
            }
        }

        if (suggestion.phones != null && suggestion.phones.size() > 0) {
            for (CBSuggestionPhoneBean phone : suggestion.phones) {
                ContentValues suggestionPhoneValues = new ContentValues();
                suggestionPhoneValues.put(SUGGESTION_PHONE_SUGGESTION_ID, suggestion.suggestionId);
                suggestionPhoneValues.put(SUGGESTION_PHONE_CURRENT_VALUE, phone.currentValue);
                suggestionPhoneValues.put(SUGGESTION_PHONE_SUGGESTED_VALUE, phone.suggestedValue);
                suggestionPhoneValues.put(SUGGESTION_PHONE_SUGGESTED_TYPE, phone.suggestedType);
                suggestionPhoneValues.put(SUGGESTION_PHONE_OPERATION, phone.suggestionOperation);
                suggestionPhoneValues.put(SUGGESTION_PHONE_MESSAGE, phone.message);

                db.insert(SUGGESTION_PHONE_TABLE, null, suggestionPhoneValues);
                suggestionCount++;
            }
        }

        if (suggestion.jobInfos != null && suggestion.jobInfos.size() > 0) {
            for (CBSuggestionJobBean job : suggestion.jobInfos) {
                ContentValues suggestionJobValues = new ContentValues();
                suggestionJobValues.put(SUGGESTION_JOB_SUGGESTION_ID, suggestion.suggestionId);
                suggestionJobValues.put(SUGGESTION_JOB_TITLE_CURRENT_VALUE, job.titleCurrentValue);
                suggestionJobValues.put(SUGGESTION_JOB_TITLE_SUGGESTED_VALUE, job.titleSuggestedValue);
                suggestionJobValues.put(SUGGESTION_JOB_ORG_CURRENT_VALUE, job.companyCurrentValue);
                suggestionJobValues.put(SUGGESTION_JOB_ORG_SUGGESTED_VALUE, job.companySuggestedValue);
                suggestionJobValues.put(SUGGESTION_JOB_SUGGESTED_TYPE, job.type);
                suggestionJobValues.put(SUGGESTION_JOB_OPERATION, job.suggestionOperation);
                suggestionJobValues.put(SUGGESTION_JOB_MESSAGE, job.message);

                db.insert(SUGGESTION_JOB_TABLE, null, suggestionJobValues);
                suggestionCount++;
            }

            // special case - if two results come up and are the same
            if (suggestion.jobInfos.size() == 2) {
                // get the add and the remove
                CBSuggestionJobBean remove = null;
                CBSuggestionJobBean add = null;

                // An operation equal to "remove" in any letter case marks that entry as the remove
                // side; anything else, including null, marks the add side. If both entries fall on
                // the same side, remove or add stays null and no adjustment happens.
                if ("remove".equalsIgnoreCase(suggestion.jobInfos.get(0).suggestionOperation)) {
                    remove = suggestion.jobInfos.get(0);
                } else {
                    add = suggestion.jobInfos.get(0);
                }

                if ("remove".equalsIgnoreCase(suggestion.jobInfos.get(1).suggestionOperation)) {
                    remove = suggestion.jobInfos.get(1);
                } else {
                    add = suggestion.jobInfos.get(1);
                }

                // A remove/add pair that changes only one field counts as one change, not two.
                // Example: remove has an empty current title and company "Org A", and add suggests
                // company "Org A" with title "Lead". noTitleSuggestion is true, so the 2 added for
                // the two job rows drops back to 1.
                if (remove != null && add != null) {
                    // we have a job in those changes
                    boolean noTitleSuggestion = CBUtil.isEmpty(remove.titleCurrentValue) && TextUtils.equals(remove.companyCurrentValue, add.companySuggestedValue);
                    // Evaluated only when the first test fails, with title and company swapped.
                    // Example: remove with an empty company and title "Lead" against an add
                    // suggesting title "Lead".
                    boolean noCompanySuggestion = !noTitleSuggestion && CBUtil.isEmpty(remove.companyCurrentValue) && TextUtils.equals(remove.titleCurrentValue, add.titleSuggestedValue);
                    if (noTitleSuggestion || noCompanySuggestion) {
                        suggestionCount--;
                    }
                }

            }
        }

        // Rank is copied from the suggestion, and the sort date is the same milliseconds value
        // stored in the header row.
        ContentValues contactValues = new ContentValues();
        contactValues.put("suggestionCount", suggestionCount);
        contactValues.put("suggestionRank", suggestion.rank);
        contactValues.put("suggestionSortDate", CBUtil.getMilliFromDate(suggestion.createdOn));

        // Matches on contactId, the id putSuggestions already checked through CBData.getContact.
        // The result counts as success whenever the update returns, including when no contact row
        // matched.
        int rows = db.update("contacts" ,contactValues, "contactId = ?", new String[] {suggestion.contactId});

        return rows >= 0;
    }

    /**
     * Reads suggestionCount from the contacts row whose _id is rowId; this is the table's row id,
     * not contactId. Returns 0 when no such row exists, which looks the same as a contact with no
     * suggestions or one cleared by ignoreSuggestion.
     */
    public static int getSuggestionsCount(int rowId) {

        Cursor cursor = null;
        try {
            cursor = CBData.getDB().query("contacts", new String[]{ "suggestionCount" }, "_id = ?",
                    new String[]{String.valueOf(rowId)}, null, null, null);
            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("suggestionCount"));
            } else {
                return 0;
            }

            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
