package com.fenratix.circleback.nab;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import androidx.core.app.ActivityCompat;

import com.fenratix.circleback.util.CBCryptoUtils;
import com.fenratix.circleback.util.CBUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs analysis of the native address book. While analyzing, keeps track of totalContacts being analyzed and the
 * number of missing fields in contacts to optimize duplicate removal and user suggestions for filling in contact info.
 * <p>
 * This class returns back a JSONArray containing hashed information from the address book.
 *
 */
public class CBNabAnalyzeTask extends AsyncTask<Void, Long, JSONArray>
{
    /**
     * These counters are static, so every instance writes the same fields. Each run resets them
     * before it starts.
     */
    public static int totalContacts;
    public static int numContacts;
    public static int missingPhoneEmail;
    public static int duplicateContacts;
    public static int updatesFromServer;
    /**
     * The progressUpdate fields describe the contact being assembled. They are cleared at each
     * change of contact id.
     */
    public static long progressUpdatePhotoId;
    public static String progressUpdateInitials = "";
    public static String progressUpdateName = "";

    private final Context mContext;
    private final ArrayList<String> phones = new ArrayList<String>();
    private final ArrayList<String> emails = new ArrayList<String>();

    /**
     * Constructs a CBNabAnalyzeTask to provide analysis on the native address book.
     *
     * @param context the application's context.
     */
    public CBNabAnalyzeTask(Context context)
    {
        super();
        mContext = context;
    }

    /**
     * Stores hashed contact information from the native address book into a JSONArray. Also, counts the contacts and
     * archives useful information for optimizing duplicate removal and user suggestions.
     *
     * @param nul unused
     * @return JSONArray containing the hashed contact information of up to 1000 contacts, taken from at most 5000
     * analyzed contacts.
     */
    @Override
    protected JSONArray doInBackground(Void... nul)
    {
        totalContacts = 0;
        numContacts = 0;
        missingPhoneEmail = 0;
        duplicateContacts = 0;
        updatesFromServer = 0;

        Cursor cursor = null;
        ContentResolver cr = mContext.getContentResolver();
        if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS))
        {
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }
        // If READ_CONTACTS is denied or the query returns null, an empty array is returned and the
        // counters stay zero.
        if (cursor == null)
        {
            return new JSONArray();
        }

        // count keeps the real size of the address book for the scaling at the end, while
        // totalContacts is capped below.
        int count = cursor.getCount(); //size of the whole address book
        totalContacts = count;
        if (totalContacts == 0)
        {
            cursor.close();
            return new JSONArray();
        }

        // At most 5000 contacts are analyzed, and the final counts are scaled up by count /
        // totalContacts.
        if (totalContacts > 5000)
        {
            totalContacts = 5000;
        }

        // This first cursor only supplied the count.
        cursor.close();
        cursor = null;

        String[] projection = new String[]{
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.Organization.TITLE,
                ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID,
                ContactsContract.Data.MIMETYPE
        };

        // Restricts the data rows to the five kinds that the switch below handles.
        String sel = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
        // Sorting by CONTACT_ID keeps each contact's rows next to each other, which the
        // change-of-id grouping in the loop relies on.
        Cursor nabCursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, sel, null, ContactsContract.Data.CONTACT_ID + " ASC");

        JSONArray contacts = new JSONArray(); //contacts to return
        try
        {
            JSONObject contact = new JSONObject(); //hold the current contact
            JSONArray emails = new JSONArray(); //hold the emails for a contact
            JSONArray phones = new JSONArray(); //hold the phones for a contact
            // -1 makes the first row open a new contact. Because all the missing flags start true,
            // the empty placeholder is never added to contacts or to missingPhoneEmail.
            long currId = -1; //hold the current contact record id
            boolean missingPhone = true; //whether the current contact has no phone number
            boolean missingEmail = true; //whether the current contact has no email address
            boolean missingName = true; //whether the current contact has no name
            boolean missingOrg = true; //whether the current contact has no organization yet
            boolean duplicateFound = false; //keep track of whether or not a current contact is a duplicate
            int counter = 0;

            while (numContacts <= totalContacts && nabCursor.moveToNext())
            {
                if (isCancelled())
                {
                    return new JSONArray();
                }

                // A new CONTACT_ID closes the previous contact: it is tallied and possibly
                // emitted, then all per-contact state is reset.
                if (currId != nabCursor.getLong(0))
                {
                    // A contact counts as missing phone and email only if it has a name or an
                    // organization.
                    if (missingPhone && missingEmail && (!missingName || !missingOrg))
                    {
                        missingPhoneEmail++;
                    }

                    numContacts++;

                    // Progress is published only for named contacts, and carries the id of the
                    // contact just finished.
                    if (!missingName)
                    {
                        publishProgress(currId);
                    }

                    // Only contacts with a name and at least one phone or email are returned, and
                    // no more than 1000 of them.
                    if (!missingName && (!missingPhone || !missingEmail))
                    {
                        if (counter < 1000)
                        {
                            contacts.put(contact);
                            counter++;
                        }
                    }

                    progressUpdatePhotoId = 0;
                    progressUpdateName = "";
                    progressUpdateInitials = "";

                    contact = new JSONObject();
                    emails = new JSONArray();
                    phones = new JSONArray();
                    currId = nabCursor.getLong(0);
                    contact.put("g", currId + "");
                    missingName = missingEmail = missingPhone = true;
                    duplicateFound = false;
                    missingOrg = true;
                }

                // Column 6 is MIMETYPE in the projection above.
                switch (nabCursor.getString(6))
                {
                case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:

                    String givenName = nabCursor.getString(2);
                    if (CBUtil.isEmpty(givenName))
                    {
                        givenName = "";
                    }

                    contact.put("a", CBCryptoUtils.createHash(givenName, "MD5"));
                    String familyName = nabCursor.getString(3);
                    if (CBUtil.isEmpty(familyName))
                    {
                        familyName = "";
                    }

                    contact.put("b", CBCryptoUtils.createHash(familyName, "MD5"));
                    // Example: given "Jo" and family "Smith" give "Jo Smith" and "JS"; given ""
                    // and family "Smith" give "Smith" and "S".
                    progressUpdateName = givenName + (givenName.isEmpty() ? "" : " ") + familyName;
                    progressUpdateInitials = (givenName.isEmpty() ? "" : givenName.substring(0, 1)).toUpperCase() + (familyName.isEmpty() ? "" : familyName.substring(0, 1)).toUpperCase();
                    missingName = false;

                    break;

                case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:

                    // Email.ADDRESS and Phone.NUMBER share the data1 column, so column 1 holds the
                    // address here.
                    String addr = nabCursor.getString(1);
                    if (CBUtil.isEmpty(addr))
                    {
                        addr = "";
                    }
                    String addrHash = CBCryptoUtils.createHash(addr, "MD5");

                    // this.emails spans every contact seen in this run, unlike the local emails
                    // array. A contact is counted as a duplicate at most once, on its first
                    // repeated email or phone.
                    if (this.emails.contains(addr) && !duplicateFound)
                    {
                        duplicateContacts++;
                        duplicateFound = true;
                    }
                    else
                    {
                        this.emails.add(addr);
                    }

                    // The hash is added even when the address repeats one from another contact.
                    emails.put(addrHash);
                    contact.put("c", emails);
                    missingEmail = false;

                    break;

                case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:

                    String num = nabCursor.getString(1);
                    if (CBUtil.isEmpty(num))
                    {
                        num = "";
                    }
                    String numHash = CBCryptoUtils.createHash(num, "MD5");

                    if (this.phones.contains(num) && !duplicateFound)
                    {
                        duplicateContacts++;
                        duplicateFound = true;
                    }
                    else
                    {
                        this.phones.add(num);
                    }

                    phones.put(numHash);
                    contact.put("d", phones);
                    missingPhone = false;

                    break;

                case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                    // Only the first organization row of each contact is used.
                    if (!missingOrg)
                    {
                        break;
                    }

                    // Organization.COMPANY also lives in data1, so column 1 holds the company name
                    // here.
                    String orgName = nabCursor.getString(1);
                    if (CBUtil.isEmpty(orgName))
                    {
                        orgName = "";
                    }

                    contact.put("f", CBCryptoUtils.createHash(orgName, "MD5"));
                    String title = nabCursor.getString(4);
                    if (CBUtil.isEmpty(title))
                    {
                        title = "";
                    }
                    contact.put("e", CBCryptoUtils.createHash(title, "MD5"));
                    missingOrg = false;
                    break;

                case ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                    // Photo rows only set the progress photo id and never reach the returned JSON.
                    progressUpdatePhotoId = nabCursor.getLong(5);
                    break;
                }
            }

            //add last contact or it gets dropped
            if (missingPhone && missingEmail && (!missingName || !missingOrg))
            {
                missingPhoneEmail++;
            }

            numContacts++;

            if (!missingName && (!missingPhone || !missingEmail) && counter < 1000)
            {
                contacts.put(contact);
            }
        }
        catch (JSONException ex)
        {
            // keep the contacts collected so far
        }
        finally
        {
            if (nabCursor != null)
            {
                nabCursor.close();
            }
        }

        // scale the counts of the analyzed contacts up to the whole address book
        missingPhoneEmail = (count * missingPhoneEmail) / totalContacts;
        // Example: count 12000, totalContacts 5000 and 100 duplicates found give 240. Integer
        // division truncates, and when count is at most 5000 the factor is 1.
        duplicateContacts = (count * duplicateContacts) / totalContacts;

        return contacts;
    }
}
