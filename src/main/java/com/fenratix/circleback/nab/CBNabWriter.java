/*
 * Copies an app contact, read from CBData by its sync id, into the device address book and keeps
 * the copy matching the app afterwards. addContactToNab inserts a new raw contact with its data
 * rows and records the new raw id through CBSyncData.insert. updateContactInNab looks that raw id
 * up again. It first pushes the contact into every other raw contact joined to the same aggregate,
 * via updateSourceContactInNab. It then compares each kind of data row with the bean, adding rows
 * the device lacks and deleting rows the bean lacks. deleteContactFromNab removes one raw contact
 * and its sync record. Each method queues its operations in one list and sends it with a single
 * applyBatch call.
 */
package com.fenratix.circleback.nab;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.util.Log;

import com.fenratix.circleback.bean.CBContactImageBean;
import com.fenratix.circleback.bean.contact.CBAddressBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBImBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.bean.contact.CBUrlBean;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBSyncData;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBSyncLog;
import com.fenratix.circleback.util.CBUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Contains helper functions to do matching and writing when syncing
 * between NAB and the app.
 *
 */
public class CBNabWriter {
    /**
     * Log tag used by the Log.d calls in this class for photo errors and deletions.
     */
    public static final String TAG = "com.fenratix.nab";

    /**
     * Builds one batch whose first operation inserts the raw contact and whose later operations
     * insert its data rows. Every data row uses withValueBackReference(RAW_CONTACT_ID, 0), which
     * takes the id produced by the operation at index 0, so the raw contact insert must stay first
     * in the list. isLocal selects three things: whether writes are flagged as from a sync
     * adapter, whether SOURCE_ID is set to syncId, and whether the extra app account row is added
     * at the end.
     */
    public static void addContactToNab(String syncId, ContentResolver resolver, boolean isLocal, String accountType, String accountName){
        CBContactBean contact = CBData.getContact(syncId);
        CBContactImageBean photoBean = CBData.getContactPhoto(syncId);
        // An unknown syncId ends the call before anything is queued. The photo lookup above has
        // already run by then, but its result is simply dropped.
        if(contact==null) return;
        // The sync adapter flag is the inverse of isLocal: "true" for app-owned raw contacts,
        // "false" for local ones. ContactsContract uses this flag to decide whether a write marks
        // the raw contact dirty, so app-owned inserts do not look like user edits.
        Uri newContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(!isLocal))
                .build();

        // Order in this list is significant: index 0 is the raw contact, and index 0 of the result
        // array is read after applyBatch to get the new raw id.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        // A local contact gets only its account type and name, with no SOURCE_ID, so nothing on
        // the raw contact row itself ties it back to syncId. Only the CBSyncData mapping written
        // after the batch does.
        if(isLocal){
            operationList.add(ContentProviderOperation.newInsert(newContactUri)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName).build());
        }else{
            // For app-owned contacts, SOURCE_ID holds syncId, the column ContactsContract reserves
            // for a sync adapter's own key for the row.
            operationList.add(ContentProviderOperation.newInsert(newContactUri)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                    .withValue(ContactsContract.RawContacts.SOURCE_ID, syncId).build());
        }
        // Every data row below goes to this URI with the same sync adapter flag as the raw
        // contact. The name row that follows joins first and last name with one space only when
        // both are non-empty. For example, "Ann" and "Lee" give "Ann Lee", while "Ann" and "" give
        // "Ann" with no trailing space. Both name fields must be non-null because isEmpty is
        // called on them.
        Uri newDataUri = ContactsContract.Data.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(!isLocal))
                .build();

        // photo
        if(photoBean!=null && !CBUtil.isEmpty(photoBean.accessUrl)) {
            // The photo row is queued only when the bean has a non-empty access URL.
            // CBUtil.urlToByteArray runs here, while the batch is being built, so its work
            // completes before anything is written. StructuredName.MIMETYPE is the shared
            // Data.MIMETYPE column, so the row is typed as a photo.
            operationList.add(ContentProviderOperation.newInsert(newDataUri)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(StructuredName.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                    .withValue(Photo.PHOTO, CBUtil.urlToByteArray(photoBean.accessUrl))
                    .build());
        }

        // structured name
        operationList.add(ContentProviderOperation.newInsert(newDataUri)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, contact.firstName + (contact.firstName.isEmpty() || contact.lastName.isEmpty() ? "" : " ") + contact.lastName)
                .withValue(StructuredName.GIVEN_NAME, contact.firstName)
                .withValue(StructuredName.FAMILY_NAME, contact.lastName)
                .build());

        // organization
        int primJobInd = CBUtil.getPrimaryJobIndex(contact.jobs);
        // Only one organization row is written, for the job that CBUtil.getPrimaryJobIndex picks.
        // A negative index or a null entry at that index means no organization row is written.
        // jobs is handed to getPrimaryJobIndex before the null check here.
        if(contact.jobs!=null && primJobInd>=0 && contact.jobs.get(primJobInd)!=null){
            // Company and title come from the same primary job. updateContactInNab later compares
            // both fields to decide whether this row still matches.
            operationList.add(ContentProviderOperation.newInsert(newDataUri)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, contact.jobs.get(primJobInd).organization)
                    .withValue(Organization.TITLE, contact.jobs.get(primJobInd).title)
                    .build());
        }

        // phones
        if(contact.phones!=null && contact.phones.size()>0){
            // One phone row per bean entry, in list order. Two identical entries produce two
            // identical rows, because this path does no de-duplication.
            for(CBPhoneBean phone: contact.phones){
                // The app's phone type string is mapped to a ContactsContract phone type by
                // CBNabUtils.cbToNabPhoneType. The update path maps it back with nabToCbPhoneType
                // when it compares rows.
                operationList.add(ContentProviderOperation.newInsert(newDataUri)
                        .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                        .withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, phone.value)
                        .withValue(Phone.TYPE, CBNabUtils.cbToNabPhoneType(phone.type))
                        .build());
            }
        }

        // emails
        if (contact.emails != null && contact.emails.size() > 0) {
            // One email row per bean entry, with the type mapped by CBNabUtils.cbToNabEmailType.
            // Duplicates are kept as they are.
            for (CBEmailBean email : contact.emails) {
                operationList.add(ContentProviderOperation.newInsert(newDataUri)
                        .withValueBackReference(Email.RAW_CONTACT_ID, 0)
                        .withValue(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.DATA, email.value)
                        .withValue(Email.TYPE, CBNabUtils.cbToNabEmailType(email.type))
                        .build());
            }
        }

        // addresses
        if (contact.addresses != null && contact.addresses.size() > 0) {
            // One postal row per bean address. In this path address1 goes to STREET and address2
            // to NEIGHBORHOOD. updateContactInNab, by contrast, joins both lines into STREET when
            // it inserts an address.
            for (CBAddressBean address : contact.addresses) {
                operationList.add(ContentProviderOperation.newInsert(newDataUri)
                        .withValueBackReference(StructuredPostal.RAW_CONTACT_ID, 0)
                        .withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(StructuredPostal.STREET, address.address1)
                        .withValue(StructuredPostal.NEIGHBORHOOD, address.address2)
                        .withValue(StructuredPostal.CITY, address.city)
                        .withValue(StructuredPostal.REGION, address.stateOrProvince)
                        .withValue(StructuredPostal.POSTCODE, address.postalCode)
                        .withValue(StructuredPostal.COUNTRY, address.countryName)
                        .withValue(StructuredPostal.TYPE, CBNabUtils.cbToNabAddressType(address.type))
                        .build());
            }
        }

        // urls
        if (contact.urls != null && contact.urls.size() > 0) {
            // One website row per bean URL. Website.DATA here and Website.URL, which the update
            // path reads, name the same underlying data column.
            for (CBUrlBean url : contact.urls) {
                operationList.add(ContentProviderOperation.newInsert(newDataUri)
                        .withValueBackReference(Website.RAW_CONTACT_ID, 0)
                        .withValue(Website.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                        .withValue(Website.DATA, url.value)
                        .withValue(Website.TYPE, CBNabUtils.cbToNabWebsiteType(url.type))
                        .build());
            }
        }

        // instant messaging
        if (contact.ims != null && contact.ims.size() > 0) {
            // Each IM row stores the mapped protocol and, in CUSTOM_PROTOCOL, the app's type name
            // in upper case. For example, type "xyz" is stored as "XYZ". The update path compares
            // against that upper-cased text, and toUpperCase here uses the device's default
            // locale.
            for (CBImBean im : contact.ims) {
                operationList.add(ContentProviderOperation.newInsert(newDataUri)
                        .withValueBackReference(Im.RAW_CONTACT_ID, 0)
                        .withValue(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                        .withValue(Im.DATA, im.value)
                        .withValue(Im.PROTOCOL, CBNabUtils.cbToNabImType(im.type))
                        // also store the type name as the custom protocol
                        .withValue(Im.CUSTOM_PROTOCOL, im.type.toUpperCase())
                        .build());
            }
        }

        // birthday
        if(contact.profile != null && contact.profile.birthDay > 0 && contact.profile.birthMonth > 0){
            // The parts are zero padded, so year 1980, month 3 and day 7 give "1980-03-07", and
            // year 0 gives "--03-07". The event row is added only when the profile holds a birth
            // day and month.
            String date = contact.profile.birthYear == 0 ? String.format(Locale.US, "--%02d-%02d", contact.profile.birthMonth, contact.profile.birthDay)
                    : String.format(Locale.US, "%04d-%02d-%02d", contact.profile.birthYear, contact.profile.birthMonth, contact.profile.birthDay);
            // The birthday becomes an Event row of type TYPE_BIRTHDAY. Phone.RAW_CONTACT_ID is the
            // shared Data.RAW_CONTACT_ID column, so the back reference still points at index 0.
            operationList.add(ContentProviderOperation.newInsert(newDataUri)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, date)
                    .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                    .build());
        }

        // add NAB entry to view CB account - only if the contact is created in the app
        if(!isLocal){
            // Get SIQ suggestions count
            String suggestionsMsg = "View in CircleBack";
            // The cursor from CBData.getContactForSIQ supplies the suggestion count for this sync
            // id. Only its first row is read, and the default text stays when it has no rows.
            Cursor c = CBData.getInstance().getContactForSIQ(syncId);

            // A count of 1 gives "1 update available" and a count of 3 gives "3 updates
            // available", each followed by the app name. A count of 0 or less leaves the default
            // "View in" text.
            if(c.moveToNext()){
                int suggestionCount = c.getInt(c.getColumnIndex("suggestionCount"));
                if(suggestionCount > 0){
                    suggestionsMsg = suggestionCount + " update" + ((suggestionCount == 1) ? "" : "s") + " available in CircleBack";
                }
            }
            // The cursor is closed before the batch is applied, whether or not a row was read.
            c.close();

            // Custom-MIME data row that carries syncId in DATA1 and the message text in DATA3. It
            // is added only for app-owned raw contacts, after every other data row.
            operationList.add(ContentProviderOperation.newInsert(newDataUri)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.circleback.account")
                    .withValue(ContactsContract.Data.DATA1, syncId)
                    .withValue(ContactsContract.Data.DATA3, suggestionsMsg)
                    .build());
        }

        // The whole list is sent in one call. Any exception is caught and printed, so the caller
        // cannot tell whether the insert succeeded.
        try {
            ContentProviderResult[] resultArray = resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
            // resultArray[0] belongs to the raw contact insert because that operation is first.
            // ContentUris.parseId reads the trailing numeric segment of its URI as the new raw id.
            long newId = ContentUris.parseId(resultArray[0].uri);
            // This records syncId against the new raw id, the mapping CBSyncData.getRawId returns
            // in updateContactInNab. If the batch throws, no mapping is stored, so a later update
            // sees -1 and creates the contact again.
            CBSyncData.insert(syncId, newId);
            // The sync log entry is written only after a successful batch and mapping.
            CBSyncLog.logMessage("NEW in app\nName: " + contact.firstName + " " + contact.lastName + "\nRawID: " + newId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reconciles the raw contact mapped to syncId with the app's current copy of the contact. The
     * structured name is always overwritten. The photo is inserted or replaced when the bean has
     * one, and is never removed. Phones, emails, organization, addresses, websites and IMs each
     * use two passes over the same cursor. The first pass queues an insert for every bean item
     * with no exactly equal row. The second queues a delete for every row with no exactly equal
     * bean item. Birthday and the app account row are not touched here.
     */
    public static void updateContactInNab(String syncId, ContentResolver resolver){
        // get raw contact ID
        long rawId = CBSyncData.getRawId(syncId);

        // -1 means no sync record maps syncId to a raw contact. In that case a fresh app-owned raw
        // contact is created under the "com.fenratix" account of the logged-in user instead.
        if(rawId==-1){
            // Passing isLocal false means the new raw contact gets SOURCE_ID and the app account
            // row, and is written with the sync adapter flag set.
            addContactToNab(syncId, resolver, false, "com.fenratix", CBPreferences.getLoginUser());
            return;
        }

        // The contact is loaded only after the raw id check. An unknown syncId therefore returns
        // here without touching the device, unless it already fell into the add path above.
        CBContactBean contact = CBData.getContact(syncId);
        CBContactImageBean photoBean = CBData.getContactPhoto(syncId);
        if(contact==null) return;
        // This batch covers only rawId. Linked raw contacts get their own batches below.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        // update all other raw contacts linked to the same contact
        Cursor secondaryAccountCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts.CONTACT_ID },
                ContactsContract.RawContacts._ID + "=?",
                new String[] { String.valueOf(rawId) }, null);
        // The first query maps rawId to its aggregate CONTACT_ID. The second lists every raw
        // contact in that aggregate, so the same person stored under other accounts is brought
        // into line with the app data.
        if(secondaryAccountCursor!=null && secondaryAccountCursor.moveToFirst()){
            // The first cursor is closed here, as soon as its single value is read, because the
            // branch reuses no further data from it.
            long contactId = secondaryAccountCursor.getLong(0);
            secondaryAccountCursor.close();
            Cursor allRawAccountsCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[] { ContactsContract.RawContacts._ID },
                    ContactsContract.RawContacts.CONTACT_ID + "= ?",
                    new String[] { String.valueOf(contactId)}, null);
            // A null cursor from the second query skips the linked updates entirely, and the
            // method continues with rawId's own rows.
            if(allRawAccountsCursor!=null){
                while (allRawAccountsCursor.moveToNext()){
                    long secRawId = allRawAccountsCursor.getLong(0);
                    // rawId itself appears in the aggregate too. It is skipped here because its
                    // rows are handled by the batch built below.
                    if(secRawId==rawId){
                        continue;
                    }else{
                        // update the secondary contact accordingly
                        updateSourceContactInNab(secRawId, contact, resolver);
                    }
                }
                // The list cursor is closed only when it was non-null, matching the null check
                // above.
                allRawAccountsCursor.close();
            }
        }else if(secondaryAccountCursor!=null){
            // When the first query found no row, its cursor is still closed, and no linked raw
            // contacts are updated.
            secondaryAccountCursor.close();
        }

        // Updates are written without the sync adapter flag, so the provider treats them as
        // ordinary edits to the raw contact.
        Uri updateData = ContactsContract.Data.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "false")
                .build();

        // photo
        Cursor photoCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, Data.RAW_CONTACT_ID
                + " =  ? AND " + Data.MIMETYPE + " = '" + Photo.CONTENT_ITEM_TYPE + "'", new String[]
                { Long.toString(rawId) }, null);

        // The photo cursor is read only when the bean has a photo. No photo in the bean leaves any
        // existing device photo in place.
        if(photoBean!=null && !CBUtil.isEmpty(photoBean.accessUrl)) {
            try {
                // No existing photo row leads to an insert keyed directly to rawId. One or more
                // rows lead to an update that rewrites the bytes of every photo row of that raw
                // contact.
                if(photoCursor.getCount()==0) {
                    operationList.add(ContentProviderOperation.newInsert(updateData)
                            .withValue(StructuredName.RAW_CONTACT_ID, rawId)
                            .withValue(StructuredName.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                            .withValue(Photo.PHOTO, CBUtil.urlToByteArray(photoBean.accessUrl))
                            .build());
                }else{
                    operationList.add(ContentProviderOperation.newUpdate(updateData)
                            .withValue(Photo.PHOTO, CBUtil.urlToByteArray(photoBean.accessUrl))
                            .withSelection(StructuredName.RAW_CONTACT_ID + " = ? AND "
                                            + StructuredName.MIMETYPE + " = ?",
                                    new String[] { Long.toString(rawId), Photo.CONTENT_ITEM_TYPE }).build());
                }
            }catch (Exception e) {
                // A failure while building the photo operation is logged with the exception class
                // only. The rest of the update continues without a photo change.
                Log.d(TAG, "Error updating photo in NAB: " + e.getClass().toString());
            }
        }
        // The photo cursor is closed on every path, including when the bean had no photo.
        photoCursor.close();

        // structured name
        operationList.add(ContentProviderOperation.newUpdate(updateData)
                .withValue(StructuredName.DISPLAY_NAME, contact.firstName + (contact.firstName.isEmpty() || contact.lastName.isEmpty() ? "" : " ") + contact.lastName)
                .withValue(StructuredName.GIVEN_NAME, contact.firstName)
                .withValue(StructuredName.FAMILY_NAME, contact.lastName)
                .withSelection(StructuredName.RAW_CONTACT_ID + " = ? AND "
                                + StructuredName.MIMETYPE + " = ?",
                        new String[] { Long.toString(rawId), StructuredName.CONTENT_ITEM_TYPE }).build());

        // compare phones
        Cursor phoneCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, Data.RAW_CONTACT_ID
                + " =  ? AND " + Data.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "'", new String[]
                { Long.toString(rawId) }, null);

        // First pass over phones: for each bean phone, the whole cursor is rescanned from
        // moveToFirst, so the cost is bean count times row count. A match needs the exact number
        // string and the exact app type. For example, "555 1234" does not match "5551234", so that
        // number is inserted anew and the old row is deleted in the second pass.
        if(contact.phones!=null && contact.phones.size()>0){
            for(CBPhoneBean cbPhone:contact.phones){
                boolean addMissing = true;
                // check to see if we need to add any missing numbers
                if(phoneCursor.moveToFirst()){
                    do{
                        String existingNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
                        int existingType = phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE));
                        // check for existing
                        if(cbPhone.value.equals(existingNumber) && cbPhone.type.equals(CBNabUtils.nabToCbPhoneType(existingType))){
                            addMissing = false;
                            break;
                        }
                    }while (phoneCursor.moveToNext());
                }

                // Inserts in this path set RAW_CONTACT_ID directly to rawId, since the raw contact
                // already exists.
                if(addMissing){
                    operationList.add(ContentProviderOperation.newInsert(updateData)
                            .withValue(Phone.RAW_CONTACT_ID, rawId)
                            .withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, cbPhone.value)
                            .withValue(Phone.TYPE, CBNabUtils.cbToNabPhoneType(cbPhone.type))
                            .build());
                }
            }
        }
        // Second pass: each device row is kept only if some bean phone matches it exactly. With a
        // null or empty bean list, deleteExtra stays true for every row, so all phone rows of the
        // raw contact are deleted.
        if(phoneCursor.moveToFirst()){
            do{
                String existingNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
                int existingType = phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE));
                boolean deleteExtra = true;
                if(contact.phones!=null && contact.phones.size()>0){
                    for(CBPhoneBean cbPhone:contact.phones){
                        if(cbPhone.value.equals(existingNumber) && cbPhone.type.equals(CBNabUtils.nabToCbPhoneType(existingType))){
                            deleteExtra=false;
                            break;
                        }
                    }
                }
                if(deleteExtra){
                    // The delete selects by number, type, MIME type and raw id rather than by row
                    // id. Several identical rows are all removed by the first such delete, and
                    // repeats of the same delete then match nothing.
                    operationList.add(ContentProviderOperation.newDelete(updateData)
                            .withSelection(Phone.NUMBER + " = ? AND " + Phone.TYPE + " = ? AND " + Phone.MIMETYPE + " = ? AND " + Data.RAW_CONTACT_ID + " = ?",
                                    new String[] {existingNumber, Integer.toString(existingType),
                                            CommonDataKinds.Phone.CONTENT_ITEM_TYPE, Long.toString(rawId) })
                            .build());
                }
            }while(phoneCursor.moveToNext());
        }
        // The phone cursor must stay open through both passes, because the second pass rewinds it.
        // It is closed only here.
        phoneCursor.close();

        // compare emails
        Cursor emailCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, Data.RAW_CONTACT_ID
                + " =  ? AND " + Data.MIMETYPE + " = ?", new String[]
                {Long.toString(rawId), Email.CONTENT_ITEM_TYPE}, null);

        // Emails follow the phone rule: the exact address plus the app type mapped back with
        // nabToCbEmailType. A change in case or type of an address produces an insert of the new
        // row and a delete of the old one.
        if (contact.emails != null && contact.emails.size() > 0) {
            for (CBEmailBean cbEmail : contact.emails) {

                boolean addMissing = true;
                // check to see if we need to add any missing emails
                if (emailCursor.moveToFirst()) {
                    do {
                        String existingEmail = emailCursor.getString(emailCursor.getColumnIndex(Email.DATA));
                        int existingType = emailCursor.getInt(emailCursor.getColumnIndex(Email.TYPE));
                        // check for existing
                        if (cbEmail.value.equals(existingEmail) && cbEmail.type.equals(CBNabUtils.nabToCbEmailType(existingType))) {
                            addMissing = false;
                            break;
                        }
                    } while (emailCursor.moveToNext());
                }
                if (addMissing) {
                    operationList.add(ContentProviderOperation.newInsert(updateData)
                            .withValue(Email.RAW_CONTACT_ID, rawId)
                            .withValue(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                            .withValue(Email.DATA, cbEmail.value)
                            .withValue(Email.TYPE, CBNabUtils.cbToNabEmailType(cbEmail.type))
                            .build());
                }
            }
        }

        // Every device email row with no exact bean match is deleted, which covers all email rows
        // when the bean has none.
        if(emailCursor.moveToFirst()){
            do{
                String existingEmail = emailCursor.getString(emailCursor.getColumnIndex(Email.DATA));
                int existingType = emailCursor.getInt(emailCursor.getColumnIndex(Email.TYPE));
                boolean deleteExtra = true;
                if(contact.emails!=null && contact.emails.size()>0){
                    for(CBEmailBean cbEmail:contact.emails){
                        if(cbEmail.value.equals(existingEmail) && cbEmail.type.equals(CBNabUtils.nabToCbEmailType(existingType))){
                            deleteExtra=false;
                            break;
                        }
                    }
                }
                if(deleteExtra){
                    // Like phones, the email delete selects by value, type, MIME type and raw id,
                    // so exact duplicates go together.
                    operationList.add(ContentProviderOperation.newDelete(updateData)
                            .withSelection(Email.DATA + " = ? AND " + Email.TYPE + " = ? AND " + Email.MIMETYPE + " = ? AND " + Data.RAW_CONTACT_ID + " = ?",
                                    new String[] {existingEmail, Integer.toString(existingType),
                                            CommonDataKinds.Email.CONTENT_ITEM_TYPE, Long.toString(rawId) })
                            .build());
                }
            }while(emailCursor.moveToNext());
        }
        emailCursor.close();

        // compare organization
        Cursor orgCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, Data.RAW_CONTACT_ID
                + " =  ? AND " + Data.MIMETYPE + " = ?", new String[]
                { Long.toString(rawId), Organization.CONTENT_ITEM_TYPE }, null);
        // Only the primary job is compared. Any other jobs in the bean never reach the address
        // book.
        int primJobInd = CBUtil.getPrimaryJobIndex(contact.jobs);

        // The insert pass runs only when a primary job exists, and it adds at most one
        // organization row.
        if(contact.jobs!=null && primJobInd>=0 && contact.jobs.get(primJobInd)!=null){
            boolean addMissing = true;

            if(orgCursor.moveToFirst()){
                do{
                    String existingOrg = orgCursor.getString(orgCursor.getColumnIndex(Organization.COMPANY));
                    String existingTitle = orgCursor.getString(orgCursor.getColumnIndex(Organization.TITLE));
                    // Company and title must both equal the device row's values exactly. A null
                    // company or title stored on the device never equals the bean's text, so such
                    // a row counts as different.
                    if(contact.jobs.get(primJobInd).organization.equals(existingOrg)
                            && contact.jobs.get(primJobInd).title.equals(existingTitle)){
                        addMissing = false;
                        break;
                    }
                }while(orgCursor.moveToNext());
            }

            // Phone.RAW_CONTACT_ID is the shared Data.RAW_CONTACT_ID column, so this organization
            // row is tied to rawId.
            if(addMissing){
                    operationList.add(ContentProviderOperation.newInsert(updateData)
                            .withValue(Phone.RAW_CONTACT_ID, rawId)
                            .withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                            .withValue(Organization.COMPANY, contact.jobs.get(primJobInd).organization)
                            .withValue(Organization.TITLE, contact.jobs.get(primJobInd).title)
                            .build());
            }
        }
        // Every organization row that does not match the primary job is deleted. Several identical
        // matching rows are all kept, and with no primary job every organization row goes.
        if(orgCursor.moveToFirst()){
            do{
                String existingOrg = orgCursor.getString(orgCursor.getColumnIndex(Organization.COMPANY));
                String existingTitle = orgCursor.getString(orgCursor.getColumnIndex(Organization.TITLE));
                boolean deleteExtra = true;
                if(contact.jobs!=null && primJobInd>=0 && contact.jobs.get(primJobInd)!=null
                        && contact.jobs.get(primJobInd).organization.equals(existingOrg)
                        && contact.jobs.get(primJobInd).title.equals(existingTitle)
                        ){
                    deleteExtra=false;
                }
                if(deleteExtra){
                    // The organization delete selects by the row's own _ID, so only the current
                    // cursor row is removed.
                    operationList.add(ContentProviderOperation.newDelete(updateData)
                            .withSelection(Data._ID + " = ? AND " + Organization.MIMETYPE + " = ? AND " + Data.RAW_CONTACT_ID + " = ?",
                                    new String[] {Long.toString(orgCursor.getLong(orgCursor.getColumnIndex(Data._ID))),
                                            CommonDataKinds.Organization.CONTENT_ITEM_TYPE, Long.toString(rawId) })
                            .build());
                }
            }while(orgCursor.moveToNext());
        }
        orgCursor.close();

        // compare addresses
        Cursor addressCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, Data.RAW_CONTACT_ID
                + " =  ? AND " + Data.MIMETYPE + " = ?", new String[]
                { Long.toString(rawId), StructuredPostal.CONTENT_ITEM_TYPE }, null);

        // Addresses are matched by rebuilding text from the bean and comparing it with the stored
        // FORMATTED_ADDRESS plus the mapped type. "1 Main St", "Apt 2", "Springfield", "IL",
        // "62701", "USA" build "1 Main St\nApt 2\nSpringfield, IL 62701\nUSA". A null bean field
        // becomes the text "null" in that string.
        if (contact.addresses != null && contact.addresses.size() > 0) {
            for (CBAddressBean cbAddress : contact.addresses) {

                boolean addMissing = true;
                // check to see if we need to add any missing addresses
                if (addressCursor.moveToFirst()) {
                    do {
                        String existingAddress = addressCursor.getString(addressCursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
                        int existingType = addressCursor.getInt(addressCursor.getColumnIndex(StructuredPostal.TYPE));
                        // The same six fields in the same order are used in the delete pass below.
                        // Both strings must be changed together, or rows matched here would be
                        // deleted there.
                        String formattedAddress = cbAddress.address1 + "\n"
                                + cbAddress.address2 + "\n"
                                + cbAddress.city + ", "
                                + cbAddress.stateOrProvince + " "
                                + cbAddress.postalCode + "\n"
                                + cbAddress.countryName;
                        // check for existing
                        if (formattedAddress.equals(existingAddress) && cbAddress.type.equals(CBNabUtils.nabToCbAddressType(existingType))) {
                            addMissing = false;
                            break;
                        }
                    } while (addressCursor.moveToNext());
                }
                if (addMissing) {
                    // STREET joins the two address lines with a newline only when both are
                    // non-empty. "1 Main St" and "Apt 2" give "1 Main St\nApt 2", while an empty
                    // address1 gives just "Apt 2". Null lines are skipped.
                    String street = "";
                    if(cbAddress.address1 != null && !cbAddress.address1.isEmpty()) {
                        street += cbAddress.address1;
                    }
                    if(cbAddress.address2 != null && !cbAddress.address2.isEmpty()){
                        if(!street.isEmpty()) {
                            street += "\n";
                        }
                        street += cbAddress.address2;
                    }
                    // The inserted row has no NEIGHBORHOOD and no FORMATTED_ADDRESS value. Any
                    // formatted text comes from the provider, and the next comparison is made
                    // against that text.
                    operationList.add(ContentProviderOperation.newInsert(updateData)
                            .withValue(StructuredPostal.RAW_CONTACT_ID, rawId)
                            .withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(StructuredPostal.STREET, street)
                            .withValue(StructuredPostal.CITY, cbAddress.city)
                            .withValue(StructuredPostal.REGION, cbAddress.stateOrProvince)
                            .withValue(StructuredPostal.POSTCODE, cbAddress.postalCode)
                            .withValue(StructuredPostal.COUNTRY, cbAddress.countryName)
                            .withValue(StructuredPostal.TYPE, CBNabUtils.cbToNabAddressType(cbAddress.type))
                            .build());
                }
            }
        }

        // Second address pass: a device row survives only if some bean address rebuilds to exactly
        // its formatted text with the same type. A null or empty bean list deletes every postal
        // row.
        if(addressCursor.moveToFirst()){
            do{
                String existingAddress = addressCursor.getString(addressCursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
                int existingType = addressCursor.getInt(addressCursor.getColumnIndex(StructuredPostal.TYPE));
                boolean deleteExtra = true;
                if(contact.addresses!=null && contact.addresses.size()>0){
                    for(CBAddressBean cbAddress:contact.addresses){
                        String formattedBeanAddress = cbAddress.address1 + "\n"
                                + cbAddress.address2 + "\n"
                                + cbAddress.city + ", "
                                + cbAddress.stateOrProvince + " "
                                + cbAddress.postalCode + "\n"
                                + cbAddress.countryName;
                        if(formattedBeanAddress.equals(existingAddress) && cbAddress.type.equals(CBNabUtils.nabToCbAddressType(existingType))){
                            deleteExtra=false;
                            break;
                        }
                    }
                }

                if(deleteExtra){

                    // The delete selects the current cursor row by its own _ID. It does not use the
                    // formatted text that the matching relies on.
                    operationList.add(ContentProviderOperation.newDelete(updateData)
                            .withSelection(Data._ID + " = ? AND "
                                            + StructuredPostal.MIMETYPE + " = ? AND "
                                            + Data.RAW_CONTACT_ID + " = ?",
                                    new String[] {
                                            Long.toString(addressCursor.getLong(addressCursor.getColumnIndex(Data._ID))),
                                            StructuredPostal.CONTENT_ITEM_TYPE,
                                            Long.toString(rawId)
                                    })
                            .build());
                }
            }while(addressCursor.moveToNext());
        }

        // The address cursor is closed after both passes have used it.
        addressCursor.close();

        // compare websites
        Cursor websiteCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, Data.RAW_CONTACT_ID
                + " =  ? AND " + Data.MIMETYPE + " = ?", new String[]
                { Long.toString(rawId), Website.CONTENT_ITEM_TYPE }, null);

        // Websites match on the exact URL text and the app type mapped back by nabToCbWebsiteType.
        if (contact.urls != null && contact.urls.size() > 0) {
            for (CBUrlBean cbWebsite : contact.urls) {

                boolean addMissing = true;
                // check to see if we need to add any missing websites
                if (websiteCursor.moveToFirst()) {
                    do {
                        // Website.URL read here is the same column as Website.DATA written by the
                        // inserts.
                        String existingWebsite = websiteCursor.getString(websiteCursor.getColumnIndex(Website.URL));
                        int existingType = websiteCursor.getInt(websiteCursor.getColumnIndex(Website.TYPE));
                        // check for existing
                        if (cbWebsite.value.equals(existingWebsite) && cbWebsite.type.equals(CBNabUtils.nabToCbWebsiteType(existingType))) {
                            addMissing = false;
                            break;
                        }
                    } while (websiteCursor.moveToNext());
                }
                if (addMissing) {
                    operationList.add(ContentProviderOperation.newInsert(updateData)
                            .withValue(Website.RAW_CONTACT_ID, rawId)
                            .withValue(Website.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                            .withValue(Website.DATA, cbWebsite.value)
                            .withValue(Website.TYPE, CBNabUtils.cbToNabWebsiteType(cbWebsite.type))
                            .build());
                }
            }
        }

        // Each website row with no exact bean match is deleted. With no bean URLs, every website
        // row of the raw contact is removed.
        if(websiteCursor.moveToFirst()){
            do{
                String existingWebsite = websiteCursor.getString(websiteCursor.getColumnIndex(Website.URL));
                int existingType = websiteCursor.getInt(websiteCursor.getColumnIndex(Website.TYPE));
                boolean deleteExtra = true;
                if(contact.urls!=null && contact.urls.size()>0){
                    for(CBUrlBean cbWebsite:contact.urls){
                        if(cbWebsite.value.equals(existingWebsite) && cbWebsite.type.equals(CBNabUtils.nabToCbWebsiteType(existingType))){
                            deleteExtra=false;
                            break;
                        }
                    }
                }
                if(deleteExtra){
                    // The delete selects by URL, type, MIME type and raw id, so exact duplicates
                    // are removed together.
                    operationList.add(ContentProviderOperation.newDelete(updateData)
                            .withSelection(Website.URL + " = ? AND " + Website.TYPE + " = ? AND " + Website.MIMETYPE + " = ? AND " + Data.RAW_CONTACT_ID + " = ?",
                                    new String[] {existingWebsite, Integer.toString(existingType),
                                            Website.CONTENT_ITEM_TYPE, Long.toString(rawId) })
                            .build());
                }
            }while(websiteCursor.moveToNext());
        }

        websiteCursor.close();

        // compare instant messages
        Cursor imCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, Data.RAW_CONTACT_ID
                + " =  ? AND " + Data.MIMETYPE + " = ?", new String[]
                { Long.toString(rawId), Im.CONTENT_ITEM_TYPE }, null);

        // An IM matches only when the value is equal and the stored PROTOCOL is PROTOCOL_CUSTOM.
        // In addition, either the upper-cased bean type equals CUSTOM_PROTOCOL, or the bean type
        // equals nabToCbImType(PROTOCOL_CUSTOM). For example, value "a@b" with type "xyz" matches
        // a custom row holding "a@b" and "XYZ". A row with any other protocol never matches.
        if (contact.ims != null && contact.ims.size() > 0) {
            for (CBImBean cbIm : contact.ims) {

                boolean addMissing = true;
                // check to see if we need to add any missing IMs
                if (imCursor.moveToFirst()) {
                    do {
                        String existingIm = imCursor.getString(imCursor.getColumnIndex(Im.DATA));
                        int existingType = imCursor.getInt(imCursor.getColumnIndex(Im.PROTOCOL));
                        String existingCustomType = imCursor.getString(imCursor.getColumnIndex(Im.CUSTOM_PROTOCOL));
                        // check for existing
                        if (cbIm.value.equals(existingIm)
                                && existingType == Im.PROTOCOL_CUSTOM
                                && (cbIm.type.toUpperCase().equals(existingCustomType)
                                    || cbIm.type.equals(CBNabUtils.nabToCbImType(existingType)))) {
                            addMissing = false;
                            break;
                        }
                    } while (imCursor.moveToNext());
                }
                // The inserted IM stores both the mapped protocol and the upper-cased type name,
                // the two values the comparison above reads back.
                if (addMissing) {
                    operationList.add(ContentProviderOperation.newInsert(updateData)
                            .withValue(Im.RAW_CONTACT_ID, rawId)
                            .withValue(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                            .withValue(Im.DATA, cbIm.value)
                            .withValue(Im.PROTOCOL, CBNabUtils.cbToNabImType(cbIm.type))
                            // also store the type name as the custom protocol
                            .withValue(Im.CUSTOM_PROTOCOL, cbIm.type.toUpperCase())
                            .build());
                }
            }
        }

        // The delete pass uses the same three-part test. Rows whose protocol is not
        // PROTOCOL_CUSTOM are therefore always queued for deletion, and if the bean holds the same
        // IM, the insert pass has already queued a fresh copy.
        if(imCursor.moveToFirst()){
            do{
                String existingIm = imCursor.getString(imCursor.getColumnIndex(Im.DATA));
                int existingType = imCursor.getInt(imCursor.getColumnIndex(Im.PROTOCOL));
                String existingCustomType = imCursor.getString(imCursor.getColumnIndex(Im.CUSTOM_PROTOCOL));
                boolean deleteExtra = true;
                if(contact.ims!=null && contact.ims.size()>0){
                    for(CBImBean cbIm:contact.ims){
                        if(cbIm.value.equals(existingIm)
                                && existingType == Im.PROTOCOL_CUSTOM
                                && (cbIm.type.toUpperCase().equals(existingCustomType)
                                    || cbIm.type.equals(CBNabUtils.nabToCbImType(existingType)))){
                            deleteExtra=false;
                            break;
                        }
                    }
                }
                if(deleteExtra){
                    // The delete selects the current cursor row by its own _ID.
                    operationList.add(ContentProviderOperation.newDelete(updateData)
                            .withSelection(Data._ID + " = ? AND "
                                            + Im.MIMETYPE + " = ? AND "
                                            + Data.RAW_CONTACT_ID + " = ?",
                                    new String[] {
                                            Long.toString(imCursor.getLong(imCursor.getColumnIndex(Data._ID))),
                                            Im.CONTENT_ITEM_TYPE,
                                            Long.toString(rawId)
                                    })
                            .build());
                }
            }while(imCursor.moveToNext());
        }

        // This is the last cursor. From here on, only the queued operations remain.
        imCursor.close();

        // All inserts, updates and deletes for rawId go in one applyBatch call. Its exceptions are
        // caught and printed.
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
            // The sync status is set to 1 only after the batch returns without an exception. On
            // failure the status stays as it was.
            CBSyncData.updateStatus(syncId, 1);
            CBSyncLog.logMessage("UPDATE in app\nName: " + contact.firstName + " " + contact.lastName + "\nRawID: " + rawId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // updates another raw contact linked to the same NAB contact. works same as for our app entries
    // but doesn't update the syncdata database
    public static void updateSourceContactInNab(long rawId, CBContactBean contact, ContentResolver resolver){
        // A negative raw id or a null contact queues nothing. This path has no photo step and
        // leaves CBSyncData untouched, but its diff deletes rows in that other raw contact that
        // the app contact lacks.
        if(rawId < 0)return;
        if(contact==null) return;
        // The operations target the given raw id directly. No back references are needed because
        // the raw contact already exists.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        // As in updateContactInNab, writes are not flagged as from a sync adapter.
        Uri updateData = ContactsContract.Data.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "false")
                .build();

        // structured name
        operationList.add(ContentProviderOperation.newUpdate(updateData)
                .withValue(StructuredName.DISPLAY_NAME, contact.firstName + (contact.firstName.isEmpty() || contact.lastName.isEmpty() ? "" : " ") + contact.lastName)
                .withValue(StructuredName.GIVEN_NAME, contact.firstName)
                .withValue(StructuredName.FAMILY_NAME, contact.lastName)
                .withSelection(StructuredName.RAW_CONTACT_ID + " = ? AND "
                                + StructuredName.MIMETYPE + " = ?",
                        new String[] { Long.toString(rawId), StructuredName.CONTENT_ITEM_TYPE }).build());

        // compare phones
        Cursor phoneCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, Data.RAW_CONTACT_ID
                + " =  ? AND " + Data.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "'", new String[]
                { Long.toString(rawId) }, null);

        // First phone pass, with the same exact number and type test as updateContactInNab, run
        // here against the linked raw contact.
        if(contact.phones!=null && contact.phones.size()>0){
            for(CBPhoneBean cbPhone:contact.phones){
                boolean addMissing = true;
                // check to see if we need to add any missing numbers
                if(phoneCursor.moveToFirst()){
                    do{
                        String existingNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
                        int existingType = phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE));
                        // check for existing
                        if(cbPhone.value.equals(existingNumber) && cbPhone.type.equals(CBNabUtils.nabToCbPhoneType(existingType))){
                            addMissing = false;
                            break;
                        }
                    }while (phoneCursor.moveToNext());
                }

                if(addMissing){
                    operationList.add(ContentProviderOperation.newInsert(updateData)
                            .withValue(Phone.RAW_CONTACT_ID, rawId)
                            .withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, cbPhone.value)
                            .withValue(Phone.TYPE, CBNabUtils.cbToNabPhoneType(cbPhone.type))
                            .build());
                }
            }
        }
        // Phone rows of the linked raw contact that match no bean phone are deleted. That is every
        // phone row when the bean has none.
        if(phoneCursor.moveToFirst()){
            do{
                String existingNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
                int existingType = phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE));
                boolean deleteExtra = true;
                if(contact.phones!=null && contact.phones.size()>0){
                    for(CBPhoneBean cbPhone:contact.phones){
                        if(cbPhone.value.equals(existingNumber) && cbPhone.type.equals(CBNabUtils.nabToCbPhoneType(existingType))){
                            deleteExtra=false;
                            break;
                        }
                    }
                }
                if(deleteExtra){
                    // The delete selects by number, type, MIME type and raw id, so exact duplicate
                    // rows are removed together.
                    operationList.add(ContentProviderOperation.newDelete(updateData)
                            .withSelection(Phone.NUMBER + " = ? AND " + Phone.TYPE + " = ? AND " + Phone.MIMETYPE + " = ? AND " + Data.RAW_CONTACT_ID + " = ?",
                                    new String[] {existingNumber, Integer.toString(existingType),
                                            CommonDataKinds.Phone.CONTENT_ITEM_TYPE, Long.toString(rawId) })
                            .build());
                }
            }while(phoneCursor.moveToNext());
        }
        // The phone cursor is closed only after both passes.
        phoneCursor.close();

        // compare emails
        Cursor emailCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, Data.RAW_CONTACT_ID
                + " =  ? AND " + Data.MIMETYPE + " = ?", new String[]
                {Long.toString(rawId), Email.CONTENT_ITEM_TYPE}, null);

        // Email insert pass, using the exact address and the mapped type, as in the primary
        // update.
        if (contact.emails != null && contact.emails.size() > 0) {
            for (CBEmailBean cbEmail : contact.emails) {

                boolean addMissing = true;
                // check to see if we need to add any missing emails
                if (emailCursor.moveToFirst()) {
                    do {
                        String existingEmail = emailCursor.getString(emailCursor.getColumnIndex(Email.DATA));
                        int existingType = emailCursor.getInt(emailCursor.getColumnIndex(Email.TYPE));
                        // check for existing
                        if (cbEmail.value.equals(existingEmail) && cbEmail.type.equals(CBNabUtils.nabToCbEmailType(existingType))) {
                            addMissing = false;
                            break;
                        }
                    } while (emailCursor.moveToNext());
                }
                if (addMissing) {
                    operationList.add(ContentProviderOperation.newInsert(updateData)
                            .withValue(Email.RAW_CONTACT_ID, rawId)
                            .withValue(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                            .withValue(Email.DATA, cbEmail.value)
                            .withValue(Email.TYPE, CBNabUtils.cbToNabEmailType(cbEmail.type))
                            .build());
                }
            }
        }

        // Email rows with no exact bean match are deleted from the linked raw contact.
        if(emailCursor.moveToFirst()){
            do{
                String existingEmail = emailCursor.getString(emailCursor.getColumnIndex(Email.DATA));
                int existingType = emailCursor.getInt(emailCursor.getColumnIndex(Email.TYPE));
                boolean deleteExtra = true;
                if(contact.emails!=null && contact.emails.size()>0){
                    for(CBEmailBean cbEmail:contact.emails){
                        if(cbEmail.value.equals(existingEmail) && cbEmail.type.equals(CBNabUtils.nabToCbEmailType(existingType))){
                            deleteExtra=false;
                            break;
                        }
                    }
                }
                if(deleteExtra){
                    operationList.add(ContentProviderOperation.newDelete(updateData)
                            .withSelection(Email.DATA + " = ? AND " + Email.TYPE + " = ? AND " + Email.MIMETYPE + " = ? AND " + Data.RAW_CONTACT_ID + " = ?",
                                    new String[] {existingEmail, Integer.toString(existingType),
                                            CommonDataKinds.Email.CONTENT_ITEM_TYPE, Long.toString(rawId) })
                            .build());
                }
            }while(emailCursor.moveToNext());
        }
        // The email cursor is closed after both passes.
        emailCursor.close();

        // compare organization
        Cursor orgCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, Data.RAW_CONTACT_ID
                + " =  ? AND " + Data.MIMETYPE + " = ?", new String[]
                { Long.toString(rawId), Organization.CONTENT_ITEM_TYPE }, null);
        // As before, only the primary job takes part in the organization comparison.
        int primJobInd = CBUtil.getPrimaryJobIndex(contact.jobs);

        // At most one organization row is inserted, and only when no existing row has the same
        // company and title.
        if(contact.jobs!=null && primJobInd>=0 && contact.jobs.get(primJobInd)!=null){
            boolean addMissing = true;

            if(orgCursor.moveToFirst()){
                do{
                    String existingOrg = orgCursor.getString(orgCursor.getColumnIndex(Organization.COMPANY));
                    String existingTitle = orgCursor.getString(orgCursor.getColumnIndex(Organization.TITLE));
                    if(contact.jobs.get(primJobInd).organization.equals(existingOrg)
                            && contact.jobs.get(primJobInd).title.equals(existingTitle)){
                        addMissing = false;
                        break;
                    }
                }while(orgCursor.moveToNext());
            }

            if(addMissing){
                    operationList.add(ContentProviderOperation.newInsert(updateData)
                            .withValue(Phone.RAW_CONTACT_ID, rawId)
                            .withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                            .withValue(Organization.COMPANY, contact.jobs.get(primJobInd).organization)
                            .withValue(Organization.TITLE, contact.jobs.get(primJobInd).title)
                            .build());
            }
        }
        // Organization rows that differ from the primary job, or all of them when there is none,
        // are deleted by their own _ID.
        if(orgCursor.moveToFirst()){
            do{
                String existingOrg = orgCursor.getString(orgCursor.getColumnIndex(Organization.COMPANY));
                String existingTitle = orgCursor.getString(orgCursor.getColumnIndex(Organization.TITLE));
                boolean deleteExtra = true;
                if(contact.jobs!=null && primJobInd>=0 && contact.jobs.get(primJobInd)!=null
                        && contact.jobs.get(primJobInd).organization.equals(existingOrg)
                        && contact.jobs.get(primJobInd).title.equals(existingTitle)
                        ){
                    deleteExtra=false;
                }
                if(deleteExtra){
                    operationList.add(ContentProviderOperation.newDelete(updateData)
                            .withSelection(Data._ID + " = ? AND " + Organization.MIMETYPE + " = ? AND " + Data.RAW_CONTACT_ID + " = ?",
                                    new String[] {Long.toString(orgCursor.getLong(orgCursor.getColumnIndex(Data._ID))),
                                            CommonDataKinds.Organization.CONTENT_ITEM_TYPE, Long.toString(rawId) })
                            .build());
                }
            }while(orgCursor.moveToNext());
        }
        // The organization cursor is closed after both passes.
        orgCursor.close();

        // compare addresses
        Cursor addressCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, Data.RAW_CONTACT_ID
                + " =  ? AND " + Data.MIMETYPE + " = ?", new String[]
                { Long.toString(rawId), StructuredPostal.CONTENT_ITEM_TYPE }, null);

        // Addresses are compared using the same rebuilt text as the primary update: address1,
        // address2, "city, state postal", country, joined by newlines.
        if (contact.addresses != null && contact.addresses.size() > 0) {
            for (CBAddressBean cbAddress : contact.addresses) {

                boolean addMissing = true;
                // check to see if we need to add any missing addresses
                if (addressCursor.moveToFirst()) {
                    do {
                        String existingAddress = addressCursor.getString(addressCursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
                        int existingType = addressCursor.getInt(addressCursor.getColumnIndex(StructuredPostal.TYPE));
                        String formattedAddress = cbAddress.address1 + "\n"
                                + cbAddress.address2 + "\n"
                                + cbAddress.city + ", "
                                + cbAddress.stateOrProvince + " "
                                + cbAddress.postalCode + "\n"
                                + cbAddress.countryName;
                        // check for existing
                        if (formattedAddress.equals(existingAddress) && cbAddress.type.equals(CBNabUtils.nabToCbAddressType(existingType))) {
                            addMissing = false;
                            break;
                        }
                    } while (addressCursor.moveToNext());
                }
                // STREET is built the same way as in updateContactInNab, joining non-empty lines
                // with a newline.
                if (addMissing) {
                    String street = "";
                    if(cbAddress.address1 != null && !cbAddress.address1.isEmpty()) {
                        street += cbAddress.address1;
                    }
                    if(cbAddress.address2 != null && !cbAddress.address2.isEmpty()){
                        if(!street.isEmpty()) {
                            street += "\n";
                        }
                        street += cbAddress.address2;
                    }
                    operationList.add(ContentProviderOperation.newInsert(updateData)
                            .withValue(StructuredPostal.RAW_CONTACT_ID, rawId)
                            .withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(StructuredPostal.STREET, street)
                            .withValue(StructuredPostal.CITY, cbAddress.city)
                            .withValue(StructuredPostal.REGION, cbAddress.stateOrProvince)
                            .withValue(StructuredPostal.POSTCODE, cbAddress.postalCode)
                            .withValue(StructuredPostal.COUNTRY, cbAddress.countryName)
                            .withValue(StructuredPostal.TYPE, CBNabUtils.cbToNabAddressType(cbAddress.type))
                            .build());
                }
            }
        }

        // Postal rows of the linked raw contact that no bean address rebuilds to exactly are
        // deleted by _ID.
        if(addressCursor.moveToFirst()){
            do{
                String existingAddress = addressCursor.getString(addressCursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
                int existingType = addressCursor.getInt(addressCursor.getColumnIndex(StructuredPostal.TYPE));
                boolean deleteExtra = true;
                if(contact.addresses!=null && contact.addresses.size()>0){
                    for(CBAddressBean cbAddress:contact.addresses){
                        String formattedBeanAddress = cbAddress.address1 + "\n"
                                + cbAddress.address2 + "\n"
                                + cbAddress.city + ", "
                                + cbAddress.stateOrProvince + " "
                                + cbAddress.postalCode + "\n"
                                + cbAddress.countryName;
                        if(formattedBeanAddress.equals(existingAddress) && cbAddress.type.equals(CBNabUtils.nabToCbAddressType(existingType))){
                            deleteExtra=false;
                            break;
                        }
                    }
                }

                if(deleteExtra){

                    operationList.add(ContentProviderOperation.newDelete(updateData)
                            .withSelection(Data._ID + " = ? AND "
                                            + StructuredPostal.MIMETYPE + " = ? AND "
                                            + Data.RAW_CONTACT_ID + " = ?",
                                    new String[] {
                                            Long.toString(addressCursor.getLong(addressCursor.getColumnIndex(Data._ID))),
                                            StructuredPostal.CONTENT_ITEM_TYPE,
                                            Long.toString(rawId)
                                    })
                            .build());
                }
            }while(addressCursor.moveToNext());
        }

        // The address cursor is closed after both passes.
        addressCursor.close();

        // compare websites
        Cursor websiteCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, Data.RAW_CONTACT_ID
                + " =  ? AND " + Data.MIMETYPE + " = ?", new String[]
                { Long.toString(rawId), Website.CONTENT_ITEM_TYPE }, null);

        // Website insert pass, comparing URL text and mapped type.
        if (contact.urls != null && contact.urls.size() > 0) {
            for (CBUrlBean cbWebsite : contact.urls) {

                boolean addMissing = true;
                // check to see if we need to add any missing websites
                if (websiteCursor.moveToFirst()) {
                    do {
                        String existingWebsite = websiteCursor.getString(websiteCursor.getColumnIndex(Website.URL));
                        int existingType = websiteCursor.getInt(websiteCursor.getColumnIndex(Website.TYPE));
                        // check for existing
                        if (cbWebsite.value.equals(existingWebsite) && cbWebsite.type.equals(CBNabUtils.nabToCbWebsiteType(existingType))) {
                            addMissing = false;
                            break;
                        }
                    } while (websiteCursor.moveToNext());
                }
                if (addMissing) {
                    operationList.add(ContentProviderOperation.newInsert(updateData)
                            .withValue(Website.RAW_CONTACT_ID, rawId)
                            .withValue(Website.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                            .withValue(Website.DATA, cbWebsite.value)
                            .withValue(Website.TYPE, CBNabUtils.cbToNabWebsiteType(cbWebsite.type))
                            .build());
                }
            }
        }

        // Website rows with no exact bean match are deleted, keyed by URL, type, MIME type and raw
        // id.
        if(websiteCursor.moveToFirst()){
            do{
                String existingWebsite = websiteCursor.getString(websiteCursor.getColumnIndex(Website.URL));
                int existingType = websiteCursor.getInt(websiteCursor.getColumnIndex(Website.TYPE));
                boolean deleteExtra = true;
                if(contact.urls!=null && contact.urls.size()>0){
                    for(CBUrlBean cbWebsite:contact.urls){
                        if(cbWebsite.value.equals(existingWebsite) && cbWebsite.type.equals(CBNabUtils.nabToCbWebsiteType(existingType))){
                            deleteExtra=false;
                            break;
                        }
                    }
                }
                if(deleteExtra){
                    operationList.add(ContentProviderOperation.newDelete(updateData)
                            .withSelection(Website.URL + " = ? AND " + Website.TYPE + " = ? AND " + Website.MIMETYPE + " = ? AND " + Data.RAW_CONTACT_ID + " = ?",
                                    new String[] {existingWebsite, Integer.toString(existingType),
                                            Website.CONTENT_ITEM_TYPE, Long.toString(rawId) })
                            .build());
                }
            }while(websiteCursor.moveToNext());
        }

        // The website cursor is closed after both passes.
        websiteCursor.close();

        // compare instant messages
        Cursor imCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, Data.RAW_CONTACT_ID
                + " =  ? AND " + Data.MIMETYPE + " = ?", new String[]
                { Long.toString(rawId), Im.CONTENT_ITEM_TYPE }, null);

        // The IM test is the same three-part test as in updateContactInNab. Only PROTOCOL_CUSTOM
        // rows can match.
        if (contact.ims != null && contact.ims.size() > 0) {
            for (CBImBean cbIm : contact.ims) {

                boolean addMissing = true;
                // check to see if we need to add any missing IMs
                if (imCursor.moveToFirst()) {
                    do {
                        String existingIm = imCursor.getString(imCursor.getColumnIndex(Im.DATA));
                        int existingType = imCursor.getInt(imCursor.getColumnIndex(Im.PROTOCOL));
                        String existingCustomType = imCursor.getString(imCursor.getColumnIndex(Im.CUSTOM_PROTOCOL));
                        // check for existing
                        if (cbIm.value.equals(existingIm)
                                && existingType == Im.PROTOCOL_CUSTOM
                                && (cbIm.type.toUpperCase().equals(existingCustomType)
                                    || cbIm.type.equals(CBNabUtils.nabToCbImType(existingType)))) {
                            addMissing = false;
                            break;
                        }
                    } while (imCursor.moveToNext());
                }
                if (addMissing) {
                    operationList.add(ContentProviderOperation.newInsert(updateData)
                            .withValue(Im.RAW_CONTACT_ID, rawId)
                            .withValue(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                            .withValue(Im.DATA, cbIm.value)
                            .withValue(Im.PROTOCOL, CBNabUtils.cbToNabImType(cbIm.type))
                            // also store the type name as the custom protocol
                            .withValue(Im.CUSTOM_PROTOCOL, cbIm.type.toUpperCase())
                            .build());
                }
            }
        }

        // IM rows that fail the test against every bean IM are deleted by their own _ID.
        if(imCursor.moveToFirst()){
            do{
                String existingIm = imCursor.getString(imCursor.getColumnIndex(Im.DATA));
                int existingType = imCursor.getInt(imCursor.getColumnIndex(Im.PROTOCOL));
                String existingCustomType = imCursor.getString(imCursor.getColumnIndex(Im.CUSTOM_PROTOCOL));
                boolean deleteExtra = true;
                if(contact.ims!=null && contact.ims.size()>0){
                    for(CBImBean cbIm:contact.ims){
                        if(cbIm.value.equals(existingIm)
                                && existingType == Im.PROTOCOL_CUSTOM
                                && (cbIm.type.toUpperCase().equals(existingCustomType)
                                    || cbIm.type.equals(CBNabUtils.nabToCbImType(existingType)))){
                            deleteExtra=false;
                            break;
                        }
                    }
                }
                if(deleteExtra){
                    operationList.add(ContentProviderOperation.newDelete(updateData)
                            .withSelection(Data._ID + " = ? AND "
                                            + Im.MIMETYPE + " = ? AND "
                                            + Data.RAW_CONTACT_ID + " = ?",
                                    new String[] {
                                            Long.toString(imCursor.getLong(imCursor.getColumnIndex(Data._ID))),
                                            Im.CONTENT_ITEM_TYPE,
                                            Long.toString(rawId)
                                    })
                            .build());
                }
            }while(imCursor.moveToNext());
        }

        // The IM cursor is closed before the batch is sent.
        imCursor.close();

        // Exceptions from applying the linked batch are printed and do not stop the caller.
        // updateContactInNab goes on to the next linked raw contact and then to its own batch.
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
            CBSyncLog.logMessage("UPDATE to source\nName: " + contact.firstName + " " + contact.lastName + "\nRawID: " + rawId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one raw contact by _ID through the regular, non-sync-adapter URI. Under
     * ContactsContract rules, such a delete marks the raw contact as deleted for its account's
     * sync adapter to finish, rather than removing it at once.
     */
    public static void deleteContactFromNab(long rawId, ContentResolver resolver){
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        // delete contact
        operationList.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "false")
                .build())
                .withSelection(ContactsContract.RawContacts._ID + " = ?",
                        new String[] { Long.toString(rawId)  })
                .build());

        // perform operation
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
            // The sync mapping is removed only after the batch succeeds. A failed delete keeps the
            // mapping for rawId.
            CBSyncData.delete(rawId);
            Log.d(TAG, "Deleted contact with raw id: " + rawId);
            CBSyncLog.logMessage("DELETE in app\nRawID: " + rawId);
        } catch (RemoteException | OperationApplicationException | SQLiteException e) {
            e.printStackTrace();
        }
    }
}
