package com.fenratix.circleback.nab;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.fenratix.circleback.core.CBContactsManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads every data row of the device address book and groups the rows by raw contact, one JSON
 * object per raw contact. Contacts that processNabuContact accepts are passed to
 * CBNabUploader.uploadNab. Rows from the com.fenratix account are not exported.
 */
public class CBNabReadTask extends AsyncTask<Void, Long, JSONArray> {
    public final static String K_EXTERNAL_SOURCE_ID = "externalSourceId";
    public final static String K_EXTERNAL_SOURCE_INFO = "externalSourceInfo";
    private final static String K_SOURCE_CONTEXT = "sourceContext";
    private final static String K_SOURCE_CONTEXTS = "sourceContexts";

    private final static String K_PREFIX = "prefix";
    private final static String K_FIRSTNAME = "firstName";
    private final static String K_LASTNAME = "lastName";
    private final static String K_TITLE = "title";
    private final static String K_ORGANIZATION = "organization";
    private final static String K_EMAILS = "emails";
    private final static String K_ADDRESSES = "addresses";
    private final static String K_ADDRESS1 = "address1";
    private final static String K_ADDRESS2 = "address2";
    private final static String K_CITY = "city";
    private final static String K_STATE = "stateOrProvince";
    private final static String K_ZIP = "postalCode";
    private final static String K_COUNTRY = "countryName";
    private final static String K_PHONES = "phones";
    private final static String K_IMS = "ims";
    private final static String K_URLS = "urls";
    private final static String K_JOBS = "jobs";
    private final static String K_PROFILE = "profile";
    private final static String K_NOTES = "notes";
    private final static String K_DOB_MONTH = "birthMonth";
    private final static String K_DOB_DAY = "birthDay";
    private final static String K_DOB_YEAR = "birthYear";

    private final static String K_TYPE = "type";
    private final static String K_VALUE = "value";
    private static final String WHATSAPP_TYPE = "vnd.android.cursor.item/vnd.com.whatsapp.profile";
    private static final String SOURCE_CONTEXT = "Android";
    @SuppressLint("StaticFieldLeak")
    private final Context mContext;

    private final static String P_AIM = "AIM";
    private final static String P_MSN = "MSN";
    private final static String P_YAHOO = "Yahoo";
    private final static String P_SKYPE = "Skype";
    private final static String P_QQ = "QQ";
    private final static String P_GOOGLETALK = "GoogleTalk";
    private final static String P_ICQ = "ICQ";
    private final static String P_JABBER = "Jabber";
    private final static String P_OTHER = "Other";
    private final CBData mDb;
    /**
     * Progress counters, public and static so they can be read outside the task. They are reset at
     * the start of each run.
     */
    public static int numContacts;
    public static int totalContacts;

    public CBNabReadTask(Context ctx) {
        this.mContext = ctx;
        mDb = CBData.getInstance();
    }

    @Override
    protected JSONArray doInBackground(Void... args) {
        // If another holder has the CBContactsManager lock, nothing is read or uploaded and null
        // is returned. Every return after this point must release the lock first.
        boolean lock = CBContactsManager.lock();

        if (!lock) {
            return null;
        }

        JSONArray nab = new JSONArray();
        totalContacts = 0;
        numContacts = 0;

        Cursor dataCursor = null;
        JSONObject nabStats = new JSONObject();

        //these contact are the ones being synchronized
        mDb.prepareForNabuProcess();
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED) {
            // Only the number of aggregated contacts is needed here, as the progress denominator,
            // so the cursor is closed at once.
            dataCursor = mContext.getContentResolver()
                                 .query(ContactsContract.Contacts.CONTENT_URI, null, null,
                                        null,
                                        null);
        }
        if (dataCursor != null) {
            totalContacts = dataCursor.getCount();
            dataCursor.close();
        }
        if (totalContacts == 0) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {

            }
        }

        CBNabUploader.nabAnalyzeStartedTime = System.currentTimeMillis();
        // Without READ_CONTACTS the cursor stays null and the loop is skipped. The steps after the
        // loop still run with no contacts, so an empty array is uploaded and
        // nabuMarkUnprocessedForDeletion still runs.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED) {
            // A contact is closed only when RAW_CONTACT_ID changes, so the loop depends on each
            // raw contact's rows arriving one after another. The sort on contact_id keeps the rows
            // of one aggregate together.
            dataCursor = mContext.getContentResolver()
                                 .query(ContactsContract.Data.CONTENT_URI, null, null, null,
                                        "contact_id ASC");
        }
        JSONObject nabObj = new JSONObject();
        ArrayList<String> processedAccts = new ArrayList<>();
        // -1 means no contact has been opened yet, so the first row finalizes nothing.
        long rawContactId = -1;
        // Built as "r<data id>v<data version>" for each row. For example, rows 101 at version 3
        // and 102 at version 1 give "r101v3r102v1". Any edit, added row or removed row changes it.
        String debugString = "";

        //build the json
        try {
            while (dataCursor != null && dataCursor.moveToNext()) {
                // A cancelled run releases the lock and returns an empty array. That skips the
                // upload and the deletion marking below.
                if (isCancelled()) {
                    CBContactsManager.unlock();
                    return new JSONArray();
                }
                long _rawContactId = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                // First row of a new raw contact: close the previous one, then reset the
                // per-contact state.
                if (rawContactId != _rawContactId) {
                    //finalize the last contact
                    if (rawContactId != -1) {
                        try {
                            // Reuse the id stored for this raw contact. Otherwise build one from
                            // the raw contact id and the device id; raw contact 42 gives
                            // "i<42>|d<...>", with the device id inside the second pair.
                            String esid = mDb.getNabuEsid(rawContactId);
                            if (esid == null) {
                                esid = "i<" + rawContactId + ">";
                                esid += "|d<" + CBPreferences.getUniqueId() + ">";
                            }
                            JSONObject esidObj = new JSONObject();
                            esidObj.put(K_EXTERNAL_SOURCE_ID, esid);
                            esidObj.put(K_SOURCE_CONTEXT, SOURCE_CONTEXT);
                            nabObj.put(K_EXTERNAL_SOURCE_INFO, esidObj);
                            // Only contacts for which processNabuContact returns true are
                            // uploaded.
                            if (mDb.processNabuContact(rawContactId, esid, debugString)) {
                                nab.put(nabObj);
                            }
                        } catch (JSONException e) {
                            // the contact is left out of the upload
                        }
                    }
                    //setup the next contact
                    numContacts++;
                    // Guards the division when the count query failed or found nothing.
                    // numContacts counts raw contacts and totalContacts counts aggregated ones, so
                    // the two need not match. The long cast keeps the product from overflowing
                    // int; 37 of 150 gives 3700 / 150 = 24.
                    if (totalContacts > 0) {
                        publishProgress((long) numContacts * 100 / totalContacts);
                    }
                    nabObj = new JSONObject();
                    processedAccts = new ArrayList<>();
                    debugString = "";
                    rawContactId = _rawContactId;
                }

                boolean skipRow = false;
                try {
                    //collect some statistics about the sources for this contact
                    String acctType = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                    String acctName = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));

                    //skip circleback contacts
                    if ("com.fenratix".equals(acctType)) {
                        // The raw contact was still opened and counted above. With all its rows
                        // skipped, it is closed with an empty debugString.
                        continue;
                    }

                    // Key for the per-account statistics; when both parts are empty it becomes
                    // "local". If only one part is null, Java string concatenation writes "null"
                    // for it.
                    String acct = acctType + ";" + acctName;
                    if (CBUtil.isEmpty(acctType) && CBUtil.isEmpty(acctName)) {
                        acct = "local";
                    }

                    // Each account counts once per raw contact, so nabStats maps an account to a
                    // number of raw contacts, not rows.
                    if (!processedAccts.contains(acct)) {
                        processedAccts.add(acct);
                        if (nabStats.has(acct)) {
                            nabStats.put(acct, nabStats.getInt(acct) + 1);
                        } else {
                            nabStats.put(acct, 1);
                        }
                    }

                    //make a string that uniquely identifies this version of the contact
                    int dataVersion = dataCursor.getInt(dataCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION));
                    long dataId = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data._ID));
                    debugString += "r" + dataId + "v" + dataVersion;
                } catch (JSONException e) {
                    Log.d("log.circleback", e.getClass().getName() + ": " + e.toString());
                    // A statistics failure drops the whole row, including its field values.
                    skipRow = true;
                }
                if (skipRow) {
                    continue;
                }

                String mimeType = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                // MIME types not listed keep -1 and fall to the default case. They add nothing
                // except their debugString entry above.
                int type = -1;

                switch (mimeType) {
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        type = 0;
                        break;
                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        type = 1;
                        break;
                    case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        type = 2;
                        break;
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        type = 3;
                        break;
                    case WHATSAPP_TYPE:
                        type = 4;
                        break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                        type = 5;
                        break;
                    case ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE:
                        type = 6;
                        break;
                    case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                        type = 7;
                        break;
                    case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                        type = 8;
                        break;
                    case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                        type = 9;
                        break;
                }

                try {
                    switch (type) {
                        //name
                        case 0:
                            Map<String, Integer> cursorFields = new HashMap<>();
                            cursorFields.put(K_PREFIX, dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                            cursorFields.put(K_FIRSTNAME, dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                            cursorFields.put(K_LASTNAME, dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                            // Name columns are written straight onto the contact, so a later name
                            // row for the same raw contact overwrites earlier values. Null columns
                            // are left out.
                            encodeValues(nabObj, dataCursor, cursorFields);
                            break;

                        //organization
                        case 1:
                            // Each organization row becomes its own entry under "jobs", shaped
                            // {"type":"job","value":{title, organization}}.
                            JSONObject jobObj = new JSONObject();
                            cursorFields = new HashMap<>();
                            cursorFields.put(K_TITLE, dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                            cursorFields.put(K_ORGANIZATION, dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                            encodeValues(jobObj, dataCursor, cursorFields);
                            addToArray(nabObj, K_JOBS, makeObject("job", jobObj));
                            break;

                        //email
                        case 2:
                            addToArray(nabObj, K_EMAILS,
                                       makeObject(CBNabUtils.nabToCbEmailType(dataCursor.getInt(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))),
                                                  dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS))));
                            break;

                        //phone
                        case 3:
                            addToArray(nabObj, K_PHONES,
                                       makeObject(CBNabUtils.nabToCbPhoneType(dataCursor.getInt(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))),
                                                  dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
                            break;

                        //whatsapp
                        case 4:
                            // Reads the generic DATA3 column of the WhatsApp row, named through
                            // the Im class. The entry is always filed as IM type Other.
                            addToArray(nabObj, K_IMS, makeObject(P_OTHER, dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA3))));
                            break;

                        //address
                        case 5:
                            JSONObject addressObj = new JSONObject();
                            Map<String, String> cursorFieldsString = new HashMap<>();
                            cursorFieldsString.put(K_ADDRESS1, dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)));
                            // The second address line merges the PO box and the neighborhood: "Box
                            // 9" and "Old Town" give "Box 9, Old Town". With no PO box the
                            // neighborhood is used alone; if that is also null, the key is
                            // omitted.
                            String streetAddress2 = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                            String neighborhood = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
                            if (CBUtil.isEmpty(streetAddress2)) {
                                streetAddress2 = neighborhood;
                            } else if (!CBUtil.isEmpty(neighborhood)) {
                                streetAddress2 += ", " + neighborhood;
                            }
                            cursorFieldsString.put(K_ADDRESS2, streetAddress2);
                            cursorFieldsString.put(K_CITY, dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)));
                            cursorFieldsString.put(K_STATE,
                                                   dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION)));
                            cursorFieldsString.put(K_ZIP,
                                                   dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)));
                            cursorFieldsString.put(K_COUNTRY,
                                                   dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)));
                            encodeValuesString(addressObj, cursorFieldsString);
                            addToArray(nabObj, K_ADDRESSES,
                                       makeObject(CBNabUtils.nabToCbAddressType(dataCursor.getInt(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE))),
                                                  addressObj));
                            break;

                        //im
                        case 6:
                            String im_type = P_OTHER;

                            // The cases follow the Im.PROTOCOL_* values. Custom protocols and any
                            // others keep Other.
                            switch (dataCursor.getInt(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL))) {
                                case 0: // aim
                                    im_type = P_AIM;
                                    break;
                                case 1: // msn
                                    im_type = P_MSN;
                                    break;
                                case 2: // yahoo
                                    im_type = P_YAHOO;
                                    break;
                                case 3: // skype
                                    im_type = P_SKYPE;
                                    break;
                                case 4: // qq
                                    im_type = P_QQ;
                                    break;
                                case 5: // google talk
                                    im_type = P_GOOGLETALK;
                                    break;
                                case 6: // icq
                                    im_type = P_ICQ;
                                    break;
                                case 7: // jabber
                                    im_type = P_JABBER;
                                    break;
                                default:
                                    break;
                            }

                            addToArray(nabObj, K_IMS, makeObject(im_type, dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA))));
                            break;

                        //note
                        case 7:
                            String note = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                            // Null, empty and whitespace-only notes are dropped.
                            if (note != null && note.trim().length() > 0) {
                                addToArray(nabObj, K_NOTES, makeObject(K_NOTES, note));
                            }
                            break;

                        //website
                        case 8:
                            int urlType = dataCursor.getInt(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                            String typeString = CBNabUtils.nabToCbWebsiteType(urlType);
                            String typeUrl = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));

                            addToArray(nabObj, K_URLS,
                                       makeObject(typeString, typeUrl));
                            break;

                        //dob
                        case 9:
                            // Only birthday events are used. A later birthday row replaces the
                            // earlier profile object.
                            if (dataCursor.getInt(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE)) == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                                JSONObject profileObj = new JSONObject();
                                String dobStr = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                                long parsedDate = CBUtil.parseDateString(dobStr);
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(parsedDate);

                                profileObj.put(K_DOB_DAY, cal.get(Calendar.DAY_OF_MONTH));
                                // Calendar months are zero-based, so January (0) is sent as 1.
                                profileObj.put(K_DOB_MONTH, cal.get(Calendar.MONTH) + 1);
                                profileObj.put(K_DOB_YEAR, cal.get(Calendar.YEAR));
                                JSONArray sourceArray = new JSONArray();
                                sourceArray.put(SOURCE_CONTEXT);
                                profileObj.put(K_SOURCE_CONTEXTS, sourceArray);
                                nabObj.put(K_PROFILE, profileObj);
                            }
                            break;

                        default:
                            break;
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    // A failed field is logged and lost; the rest of the contact is still built.
                    Log.d("log.circleback", e.getClass().getName() + ": " + e.toString());
                }
            }

            //finalize the last contact
            if (rawContactId != -1) {
                // The loop closes a contact only when the next one starts, so the last one is
                // closed here. This must stay in step with the copy inside the loop.
                try {
                    String esid = mDb.getNabuEsid(rawContactId);
                    if (esid == null) {
                        esid = "i<" + rawContactId + ">";
                        esid += "|d<" + CBPreferences.getUniqueId() + ">";
                    }
                    JSONObject esidObj = new JSONObject();
                    esidObj.put(K_EXTERNAL_SOURCE_ID, esid);
                    esidObj.put(K_SOURCE_CONTEXT, SOURCE_CONTEXT);
                    nabObj.put(K_EXTERNAL_SOURCE_INFO, esidObj);
                    if (mDb.processNabuContact(rawContactId, esid, debugString)) {
                        nab.put(nabObj);
                    }
                } catch (JSONException e) {
                    // the contact is left out of the upload
                }
            }
            // Summary sent to analytics, for example "SRC 1: local 12. SRC 2: type;name 30. ".
            String nabStatsString = "";

            List<String> acctList = new ArrayList<>();
            int acctCount = 0;
            String nextKey;
            Iterator<String> acctIterator = nabStats.keys();
            try {
                while (acctIterator.hasNext()) {
                    acctCount += 1;
                    nextKey = acctIterator.next();
                    nabStatsString += "SRC " + acctCount + ": " + nextKey + " " + nabStats.getInt(nextKey) + ". ";
                    String srcString = nabStats.getInt(nextKey) + " in " + nextKey;
                    if (nextKey.contains(";")) {
                        srcString = srcString.replace(";", " (") + ")";
                    }
                    if (srcString.length() > 1024) {
                        srcString = srcString.substring(0, 1024);
                    }
                    acctList.add(srcString);
                }
            } catch (JSONException e) {
                // keep the statistics gathered so far
            }

            Log.d("log.circleback", "Stats: \n   numContacts: " + numContacts + "\n   totalContacts: " + totalContacts + "\n   Accounts: " + nabStats);
            CBAnalytics.getInstance().addIdentityParams("App Nab Sources", nabStatsString);
            CBAnalytics.getInstance().addIdentityParams("App Nab Sources Count", String.valueOf(acctCount));
            if (dataCursor != null && !dataCursor.isClosed()) {
                dataCursor.close();
            }

            // Reached only after a full pass. A cancelled run returns before it, and an
            // IllegalStateException jumps past it.
            CBData.getInstance().nabuMarkUnprocessedForDeletion();
        } catch (IllegalStateException e) {
            // A cursor failure replaces everything gathered with an empty array, which is still
            // passed to uploadNab.
            nab = new JSONArray();
        }

        // The lock is released before uploadNab, which takes it again on its own.
        CBContactsManager.unlock();
        CBNabUploader.uploadNab(nab);
        return nab;
    }

    /**
     * Creates the array field on first use, then appends to it.
     */
    private void addToArray(JSONObject parent, String field, JSONObject obj) throws JSONException {
        if (!parent.has(field)) {
            parent.put(field, new JSONArray());
        }
        parent.getJSONArray(field).put(obj);
    }

    private JSONObject makeObject(String type) throws JSONException {
        return new JSONObject().put(K_TYPE, type);
    }

    /**
     * Entries are {"type": type, "value": value}. A null value leaves "value" out, because
     * org.json's put with null removes the key.
     */
    private JSONObject makeObject(String type, String value) throws JSONException {
        return makeObject(type).put(K_VALUE, value);
    }

    private JSONObject makeObject(String type, JSONObject value) throws JSONException {
        return makeObject(type).put(K_VALUE, value);
    }

    /**
     * Copies each column, given by index, into obj under its key. Null columns are skipped, so
     * absent data never overwrites an existing key.
     */
    private void encodeValues(JSONObject obj, Cursor c, Map<String, Integer> fields) throws UnsupportedEncodingException, JSONException {
        for (String key : fields.keySet()) {
            String val = c.getString(fields.get(key));

            if (val != null) {
                obj.put(key, val);
            }
        }
    }
    /**
     * Same as encodeValues, but for values already read from the cursor.
     */
    private void encodeValuesString(JSONObject obj, Map<String, String> fields) throws UnsupportedEncodingException, JSONException {
        for (String key : fields.keySet()) {
            String val = fields.get(key);

            if (val != null) {
                obj.put(key, val);
            }
        }
    }
}
