/*
 * Backs up the device's contacts into a timestamped folder holding one JSON file and an optional
 * PNG photo per contact, plus a summary index. It then zips that folder and reports a Backup
 * record to a listener. It also restores single contacts into the contacts provider, deletes raw
 * contacts, removes a contact from sync data, and reads a saved summary or contact file back. A
 * backup is one synchronous call chain: backup walks Contacts, then the RawContacts of each
 * contact, then Data rows, and feeds each row to addNabDataToBackupContactBean. Each finished
 * contact goes through writeContactToLocalStorage, and writeSummaryToLocalStorage writes and zips
 * the summary and fires the listener. The listener, automated flag, contact total and busy flag
 * are instance state shared by these steps, so one backup should finish before another starts on
 * the shared instance.
 */
package com.fenratix.circleback.core;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.CBBackupContactBean;
import com.fenratix.circleback.bean.CBBackupSummaryBean;
import com.fenratix.circleback.bean.CBBackupSummaryBean.Index;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBSyncData;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.request.CBBackupRequests;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBBackup;
import com.fenratix.circleback.util.CBBackupLog;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CBBackupManager {
    /**
     * Created lazily by getInstance on first use and then reused, so the instance fields below
     * carry over from one call to the next.
     */
    public static CBBackupManager instance;

    /**
     * Data-row MIME type of a third-party messaging profile; rows with this type are stored as an
     * instant message with the Other service.
     */
    private static final String WHATSAPP_TYPE = "vnd.android.cursor.item/vnd.com.whatsapp.profile";

    /**
     * Set at the start of each backup and read again by writeSummaryToLocalStorage to report
     * completion or failure, so it refers to the most recent backup call.
     */
    private BackupListener listener;

    /**
     * True from the start of backup until one of its completion or failure paths clears it;
     * callers poll it through isBackupProcessing.
     */
    private boolean isBackupProcessing = false;

    public static CBBackupManager getInstance() {
        if (instance == null) {
            instance = new CBBackupManager();
        }
        return instance;
    }

    public boolean isBackupProcessing() {
        return isBackupProcessing;
    }

    /**
     * Receives the result of backup: onComplete with the zip's title, count, timestamp, size and
     * block count, or onFailed when no contacts could be read, zipping fails, or an exception
     * escapes the summary step.
     */
    public interface BackupListener {
        void onComplete(CBBackup.Backup backup);

        void onFailed();
    }

    /**
     * Row count of the Contacts query from the latest backup; it feeds the start analytics event
     * and the log, while the summary's count comes from the contacts actually written.
     */
    private int totalContacts = 0;
    private boolean automated;

    /**
     * Creates a folder named backup_ plus epoch milliseconds under the internal backup folder,
     * with a contacts subfolder. Then it reads every contact, writes one JSON file and an optional
     * PNG for each, and passes the summary to writeSummaryToLocalStorage. With three contacts,
     * contactCount reaches 3 and the summary records count 3.
     */
    public void backup(BackupListener listener, boolean automated) {
        this.listener = listener;
        this.automated = automated;
        isBackupProcessing = true;

        File mainDir = new File(CBApplication.context().getFilesDir(), CBBackup.mainBackupDirName);

        // mkdirs also creates missing parents; its result is not checked, so if the folder cannot
        // be made the later file writes fail and are only logged.
        if (!mainDir.exists()) {
            mainDir.mkdirs();
        }

        String title = "backup_" + System.currentTimeMillis();
        File backupDir = new File(mainDir.getPath() + File.separator + title);

        backupDir.mkdirs();

        File contactsDir = new File(backupDir.getPath() + File.separator + CBBackup.contactsDirName);
        // A single mkdir is enough here because backupDir was just created.
        contactsDir.mkdir();

        CBBackupSummaryBean summary = new CBBackupSummaryBean();
        int contactCount = 0;

        Cursor cursor = null;
        // Without READ_CONTACTS the cursor stays null, which leads to the else branch below and an
        // onFailed callback.
        if (ActivityCompat.checkSelfPermission(CBApplication.context(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            cursor = CBApplication.context().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                    null, null, null);
        }

        CBBackupContactBean contact;
        if (cursor != null) {
            totalContacts = cursor.getCount();
        }

        // Payload for the start analytics event; a JSONException from put is only printed, and the
        // event is still sent with whatever was added.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("automated", automated);
            jsonObject.put("count", totalContacts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CBAnalytics.getInstance().addMixpanelWithParam("backup create started", jsonObject);
        // Detailed backup logging depends on a preference, here and in each write helper.
        if (CBPreferences.isLogBackupRequest()) {
            CBBackupLog.logMessage("###################################");
            CBBackupLog.logMessage("Backup Create Started\n" +
                    "Automated: " + automated + "\n" +
                    "Total Contacts: " + totalContacts + "\n" +
                    "Date: " + getCurrentDate());
        }

        // An empty address book counts as a failure: nothing is zipped and the listener gets
        // onFailed, although the empty backup folder made above stays on disk.
        if (cursor != null && totalContacts != 0) {
            // Each row of the Contacts cursor becomes one JSON file and one summary index entry.
            while (cursor.moveToNext()) {
                contact = new CBBackupContactBean();

                // The contact id stays a string for the selection arguments and the file name; it
                // is parsed to long only for the photo lookup.
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                contact.id = id;

                // One contact can combine several raw contacts, one per account; each one is
                // visited so that all account sources are recorded.
                Cursor cursorContactAccount = CBApplication.context().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                        new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE },
                        ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{id},
                        null);

                while (cursorContactAccount != null && cursorContactAccount.moveToNext()) {
                    Log.e("CBLOG", "in cursorContactAccount while loop ");
                    String accountType = cursorContactAccount.getString(cursorContactAccount.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                    String accountName = cursorContactAccount.getString(cursorContactAccount.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));

                    // The account of each raw contact is recorded as a source, including one whose
                    // data rows the check below skips.
                    CBBackupContactBean.CBAccountSourceBean sourceBean = new CBBackupContactBean.CBAccountSourceBean();
                    sourceBean.type = accountType;
                    sourceBean.name = accountName;
                    contact.accountSources.add(sourceBean);

                    // When the contact is linked to several accounts, the app's own raw contact is skipped
                    if ((cursorContactAccount.getCount() > 1 && !"com.fenratix".equals(accountType)) || (cursorContactAccount.getCount() == 1)) {
                        // A contact with exactly one raw contact is read whatever its account type
                        // is. cur stays null only if a query returns null, and the loop and close
                        // below handle that.
                        Cursor cur = null;
                        // A raw contact with no account name is read by its own raw contact id.
                        // Otherwise only rows whose account type matches this raw contact are
                        // read.
                        if (accountName != null) {
                            // Rows are selected by contact id plus account type, so the phone and
                            // email merging in addNabDataToBackupContactBean drops any exact
                            // repeats this returns.
                            cur = CBApplication.context().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                                    ContactsContract.Data.CONTACT_ID + "=? AND "
                                            + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?"
                                    , new String[]{id, accountType}, null);
                        } else {
                            String rawContactId = cursorContactAccount.getString(cursorContactAccount.getColumnIndex(ContactsContract.RawContacts._ID));
                            cur = CBApplication.context().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                                    ContactsContract.Data.RAW_CONTACT_ID + "=?"
                                    , new String[]{rawContactId}, null);
                        }

                        // Each data row updates or appends to the same bean, so single-valued
                        // fields such as the name parts or the note keep the last row read.
                        while (cur != null && cur.moveToNext()) {
                            Log.e("CBLOG", "in cursordata while loop");
                            addNabDataToBackupContactBean(cur, contact);
                        }
                        if (cur != null) {
                            cur.close();
                        }
                    }
                }
                if (cursorContactAccount != null) {
                    cursorContactAccount.close();
                }

                // Pretty printing keeps the per-contact file readable; disabling HTML escaping
                // writes characters such as < and & literally instead of as unicode escapes.
                Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
                String json = gson.toJson(contact);

                // The file stem is the lowercased given name, the lowercased family name, an
                // underscore and the id. For example, Anna, Lee and id 42 give annalee_42 before
                // replaceAll strips characters outside the allowed class. The id suffix keeps
                // stems distinct for contacts with the same name.
                String fileName = ((CBUtil.isEmpty(contact.givenName) ? "" : contact.givenName.toLowerCase()) +
                        (CBUtil.isEmpty(contact.familyName) ? "" : contact.familyName.toLowerCase()) + "_" + contact.id)
                        .replaceAll("[^\\p{Alnum}|[_]]", "");
                String contactFileName = fileName + ".json";

                Index index = new Index();

                // Only the thumbnail blob is saved; it is decoded to a Bitmap and written as PNG
                // under the same stem as the JSON file.
                byte[] imageBytes = getThumbnail(Long.parseLong(id));
                if (imageBytes != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    String imageFileName = fileName + ".png";
                    saveContactPhoto(bitmap, contactsDir, imageFileName);
                    index.imageFileName = imageFileName;
                }

                // Index entries use empty strings for missing names, title and company, so the
                // summary never holds nulls in these fields.
                index.givenName = CBUtil.isEmpty(contact.givenName) ? "" : contact.givenName;
                index.familyName = CBUtil.isEmpty(contact.familyName) ? "" : contact.familyName;
                index.title = CBUtil.isEmpty(contact.jobTitle) ? "" : contact.jobTitle;
                index.company = CBUtil.isEmpty(contact.organizationName) ? "" : contact.organizationName;
                index.jsonFileName = contactFileName;
                index.identifier = id;
                // containerIdentifier is always empty in backups made here.
                index.containerIdentifier = "";
                summary.index.add(index);

                // Pre-increment makes the count 1-based: the first contact logs Count: 1, and
                // index 0 stays reserved for the summary write.
                writeContactToLocalStorage(contactsDir.getPath(), contactFileName, json, index.identifier, ++contactCount);
            }

            summary.automated = automated;
            // count is the number of rows the loop processed, not the earlier getCount value.
            summary.count = contactCount;
            summary.createdOn = System.currentTimeMillis();

            Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
            String json = gson.toJson(summary);

            // Completion, the listener callback and the clearing of isBackupProcessing all happen
            // inside this call.
            writeSummaryToLocalStorage(backupDir.getPath(), CBBackup.summaryFileName, json, title, mainDir.getPath(), summary);
        } else {
            isBackupProcessing = false;
            if (listener != null) {
                listener.onFailed();
            }
        }

        // The top-level cursor is closed on both paths, after the summary step has already run.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Copies one Data row into the bean according to its MIME type; rows of any other type leave
     * the bean unchanged. It always returns true, and backup ignores the result.
     */
    private boolean addNabDataToBackupContactBean(Cursor cursor, CBBackupContactBean contact) {
        String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.MIMETYPE));

        switch (mimeType) {
            // Single-valued name fields: a later StructuredName row overwrites all of them, nulls
            // included.
            case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                contact.nameSuffix = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
                contact.namePrefix = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                contact.givenName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                contact.familyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                contact.middleName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                contact.phoneticGivenName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
                contact.phoneticFamilyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
                contact.phoneticMiddleName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));
                break;

            case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                contact.jobTitle = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                contact.organizationName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                contact.departmentName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                break;

            // Duplicates are judged on the translated type string plus the exact number text. For
            // example, the same mobile number found in two raw contacts of one contact is kept
            // once.
            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                CBBackupContactBean.CBPhoneBean phone = new CBBackupContactBean.CBPhoneBean();
                int phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                phone.type = CBBackup.nabToCbPhoneType(phoneType);

                phone.value = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                // A linear scan over the numbers already collected; the first entry is added
                // without checking.
                if (contact.phoneNumbers.size() != 0) {
                    boolean contains = false;
                    for (int i = 0; i < contact.phoneNumbers.size(); i++) {
                        if (contact.phoneNumbers.get(i).type.equals(phone.type) && contact.phoneNumbers.get(i).value.equals(phone.value)) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        contact.phoneNumbers.add(phone);
                    }
                } else {
                    contact.phoneNumbers.add(phone);
                }
                break;

            // Provider protocol codes become service names; any code not listed, including a
            // custom protocol, becomes Other.
            case ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE:
                String service;
                switch (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL))) {
                    case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
                        service = T_AIM;
                        break;
                    case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:
                        service = T_MSN;
                        break;
                    case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
                        service = T_YAHOO;
                        break;
                    case ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE:
                        service = T_SKYPE;
                        break;
                    case ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ:
                        service = T_QQ;
                        break;
                    case ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
                        service = T_GOOGLE_TALK;
                        break;
                    case ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ:
                        service = T_ICQ;
                        break;
                    case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
                        service = T_JABBER;
                        break;
                    default:
                        service = T_OTHER;
                        break;
                }

                // type and service both hold the service name; restore reads type to pick the
                // provider protocol.
                CBBackupContactBean.CBImBean im = new CBBackupContactBean.CBImBean();
                im.type = service;
                im.service = service;
                im.username = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                // Instant-message entries, unlike phones and emails, are appended without a
                // duplicate check.
                contact.instantMessages.add(im);
                break;

            case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                CBBackupContactBean.CBEmailBean email = new CBBackupContactBean.CBEmailBean();
                int emailType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                email.type = CBBackup.nabToCbEmailType(emailType);

                email.value = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                // Same rule as for phones: an address with an equal translated type and equal text
                // is dropped.
                if (contact.emailAddresses.size() != 0) {
                    boolean contains = false;
                    for (int i = 0; i < contact.emailAddresses.size(); i++) {
                        if (contact.emailAddresses.get(i).type.equals(email.type) && contact.emailAddresses.get(i).value.equals(email.value)) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        contact.emailAddresses.add(email);
                    }
                } else {
                    contact.emailAddresses.add(email);
                }
                break;

            // Addresses are appended without a duplicate check; only region, city, postcode,
            // street, type and country are copied.
            case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                CBBackupContactBean.CBAddressBean address = new CBBackupContactBean.CBAddressBean();
                address.state = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                address.city = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                address.postalCode = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                address.street = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                int addressType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                address.type = CBBackup.nabToCbAddressType(addressType);

                address.country = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));

                contact.postalAddresses.add(address);
                break;

            // Only one note is kept; a later Note row replaces an earlier one.
            case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                contact.note = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                break;

            case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                CBBackupContactBean.CBUrlBean url = new CBBackupContactBean.CBUrlBean();
                int type2 = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                url.type = CBBackup.nabToCbWebsiteType(type2);

                url.value = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                contact.urls.add(url);
                break;

            // Each event row is parsed as a date. The birthday branch keeps only the last birthday
            // row, and events of other types are appended to dates.
            case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                String birthday = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));

                int eventType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));

                // For example, a value that parses to a March date gives Calendar.MONTH 2, stored
                // as month 3 because Calendar months are zero-based.
                long milliSeconds = CBUtil.parseDateString(birthday);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(milliSeconds);

                if (eventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                    CBBackupContactBean.CBBirthdayBean bold = new CBBackupContactBean.CBBirthdayBean();
                    bold.year = calendar.get(Calendar.YEAR);
                    bold.month = calendar.get(Calendar.MONTH) + 1;
                    bold.day = calendar.get(Calendar.DAY_OF_MONTH);
                    contact.birthday = bold;
                } else {
                    CBBackupContactBean.CBProfileBean profile = new CBBackupContactBean.CBProfileBean();

                    profile.day = calendar.get(Calendar.DAY_OF_MONTH);
                    profile.month = calendar.get(Calendar.MONTH) + 1;
                    profile.year = calendar.get(Calendar.YEAR);

                    profile.type = CBBackup.nabToCbEventType(eventType);
                    contact.dates.add(profile);
                }
                break;

            // The username comes from the DATA3 column of this row, not from the Im DATA column
            // used above.
            case WHATSAPP_TYPE:
                CBBackupContactBean.CBImBean whatsappIM = new CBBackupContactBean.CBImBean();
                whatsappIM.type = T_OTHER;
                whatsappIM.service = T_OTHER;
                whatsappIM.username = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.Data.DATA3));
                contact.instantMessages.add(whatsappIM);
                break;

        }
        return true;
    }

    /**
     * Reads the small photo blob from the contact's photo directory and returns null when there is
     * no row or no blob. The finally block closes the cursor on every path through the try.
     */
    private byte[] getThumbnail(long id) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        Cursor cursor = CBApplication.context().getContentResolver().query(photoUri,
                new String[]{ContactsContract.Contacts.Photo.DATA_VERSION, ContactsContract.Contacts.Photo.PHOTO,
                        ContactsContract.Contacts.Photo.PHOTO_FILE_ID
                }, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    byte[] thumbnail = cursor.getBlob(cursor.getColumnIndex(ContactsContract.Contacts.Photo.PHOTO));

                    if (thumbnail != null) {
                        return thumbnail;
                    }
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return null;
    }

    /**
     * Opens the full-size display photo as a stream and reads it completely. It returns null when
     * the provider gives no descriptor or throws an IOException, which is caught here.
     */
    private byte[] getLargeImage(long id) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

        AssetFileDescriptor fd;
        try {
            fd = CBApplication.context().getContentResolver().openAssetFileDescriptor(photoUri, "r");
            if (fd != null) {
                byte[] largeImage = ByteStreams.toByteArray(fd.createInputStream());

                if (largeImage != null) {
                    return largeImage;
                }
            }
        } catch (IOException e) {
            // no display photo available
        }

        return null;
    }

    /**
     * Writes one text file and logs the result. index 0 marks the summary write, and any positive
     * value is the contact's 1-based count. Failures are only logged, never thrown, so backup
     * moves on to the next contact.
     */
    private void writeContactToLocalStorage(String path, String filename, String data, String id, int index) {
        String errorMessage = "";
        try {
            File file = new File(path, filename);
            FileOutputStream fOut = new FileOutputStream(file);
            try {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                fOut.write(data.getBytes());
            } finally {
                fOut.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Some exceptions have a null message; falling back to toString keeps the error line
            // in the log non-empty.
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (CBPreferences.isLogBackupRequest()) {
                String logMessage = "";
                if (index == 0) {
                    logMessage += "Writing summary to local storage\nFile Name: " + filename;
                } else {
                    logMessage += "Writing contact to local storage\nFile Name: " + filename + "\n" +
                            "Contact Id: " + id + "\n" +
                            "Count: " + index;
                }
                if (CBUtil.isEmpty(errorMessage)) {
                    logMessage += "\nState: Success";
                } else {
                    logMessage += "\nState: Failure";
                    logMessage += "\nError Message: " + errorMessage;
                    // On failure the whole JSON payload is added to the log entry.
                    logMessage += "\nContact Details: " + data;
                }
                CBBackupLog.logMessage(logMessage);
            }
        }
    }

    /**
     * Writes the summary, zips the backup folder into backupPath, and on success zips it again
     * into the app's external files backup folder. It then reads the zip at
     * CBBackup.mainBackupDirPath to size it for the listener. Any exception in this chain is
     * caught, logged and reported through onFailed.
     */
    private void writeSummaryToLocalStorage(String path, String filename, String data, String title, String backupPath, CBBackupSummaryBean summary) {
        try {
            writeContactToLocalStorage(path, filename, data, "", 0);
            if (CBBackup.zipBackup(title, path, backupPath)) {
                File exportDir = new File(CBApplication.context().getExternalFilesDir(null), CBBackup.mainBackupDirName);
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }

                File backupDir = new File(exportDir.getPath() + File.separator + title);
                backupDir.mkdirs();

                // The result of this second zip is not checked; success is decided by the first
                // zip alone.
                CBBackup.zipBackup(title, path, exportDir.getPath());

                File file = new File(CBBackup.mainBackupDirPath + File.separator + title + ".zip");
                // Starts empty, so a read failure gives totalStorageSize 0 and a block count
                // computed from length 0.
                byte[] arr = new byte[0];
                try {
                    arr = CBBackup.readFile(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (CBPreferences.isLogBackupRequest()) {
                        CBBackupLog.logMessage("Backup Create Completed\n" +
                                "File Name: " + file.getAbsolutePath() + "\n" +
                                "Error Message: Problem reading backup zip file.\n" +
                                "State: Failure");
                    }
                }

                if (listener != null) {
                    CBBackup.Backup backup = new CBBackup.Backup();
                    backup.title = title;
                    backup.count = summary.count;
                    backup.createdOn = summary.createdOn;
                    backup.totalStorageSize = arr.length;
                    // The block count is the zip length divided by
                    // CBBackupRequests.uploadBlockSize and passed through Math.ceil.
                    backup.totalBlocks = (int) Math.ceil(arr.length / CBBackupRequests.uploadBlockSize);

                    listener.onComplete(backup);
                }
                // Cleared only after onComplete returns, so a listener that checks
                // isBackupProcessing inside the callback still sees true.
                isBackupProcessing = false;
            } else {
                isBackupProcessing = false;
                if (listener != null) {
                    listener.onFailed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (CBPreferences.isLogBackupRequest()) {
                CBBackupLog.logMessage("Backup Create Completed\n" +
                        "Error Message: \n" +
                        "State: Failure");
            }
            isBackupProcessing = false;
            if (listener != null) {
                listener.onFailed();
            }
        }
    }

    /**
     * Builds one operation list that inserts a raw contact under the given account plus all its
     * data rows, and submits it in one applyBatch call. Provider errors are caught and logged, not
     * thrown. The finally block writes the restore log entry whatever the outcome.
     */
    public void insertContactToNAB(Context context, CBBackupContactBean contact, final String accountType,
                                   final String accountName, String contactPhotoFileName, String backupTitle) {
        Throwable error = null;
        String contactName = "";
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            // Always 0 because ops is still empty. Each data insert back-references this position,
            // so the provider fills in the new raw contact's id.
            int rawContactInsertIndex = ops.size();

            Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().build();

            // A null or empty account type and name are logged below as Local Contacts.
            ops.add(ContentProviderOperation
                    .newInsert(rawContactUri)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                    .build());

            Uri dataUri = ContactsContract.Data.CONTENT_URI.buildUpon().build();

            //Full name
            contactName += (CBUtil.isEmpty(contact.givenName) ? "" : contact.givenName) +
                    ((!CBUtil.isEmpty(contact.givenName) && !CBUtil.isEmpty(contact.familyName)) ? " " : "") +
                    (CBUtil.isEmpty(contact.familyName) ? "" : contact.familyName);

            // The display name joins given and family names with a space only when both are
            // present: Anna and Lee give Anna Lee, and Anna alone gives Anna.
            ops.add(ContentProviderOperation.newInsert(
                    dataUri)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.givenName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.familyName)
                    .build());

            //Org/Dept/position/title
            if (!CBUtil.isEmpty(contact.organizationName) || !CBUtil.isEmpty(contact.jobTitle)) {
                // The organization row is created when either company or title is present; a
                // department alone does not create it.
                ops.add(ContentProviderOperation.newInsert(
                        dataUri)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.organizationName)
                        .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contact.jobTitle)
                        .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, contact.departmentName)
                        .build());
            }

            //E-Mail
            if (contact.emailAddresses != null && contact.emailAddresses.size() > 0) {
                for (CBBackupContactBean.CBEmailBean item : contact.emailAddresses) {
                    // Each stored type string is turned back into a provider type code by
                    // CBBackup.cbToNabEmailType.
                    ops.add(ContentProviderOperation.newInsert(
                            dataUri)
                            .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID,
                                    rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, item.value)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                    CBBackup.cbToNabEmailType(item.type))
                            .build());
                }

            }

            //Number
            if (contact.phoneNumbers != null && contact.phoneNumbers.size() > 0) {
                // Phones are restored in stored order, with their types converted by
                // CBBackup.cbToNabPhoneType.
                for (CBBackupContactBean.CBPhoneBean item : contact.phoneNumbers) {
                    ops.add(ContentProviderOperation.newInsert(
                            dataUri)
                            .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID,
                                    rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, item.value)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    CBBackup.cbToNabPhoneType(item.type))
                            .build());
                }
            }

            //Address
            if (contact.postalAddresses != null && contact.postalAddresses.size() > 0) {
                for (CBBackupContactBean.CBAddressBean item : contact.postalAddresses) {
                    // A null or empty street becomes an empty string in STREET; the other parts go
                    // into their own columns as stored.
                    String address = "";
                    if (item.street != null && !item.street.isEmpty()) {
                        address = address + item.street;
                    }
                    ops.add(ContentProviderOperation.newInsert(
                            dataUri)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, item.city)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, item.state)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, item.postalCode)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, item.country)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                    CBBackup.cbToNabAddressType(item.type))
                            .build());
                }
            }

            //Im list
            if (contact.instantMessages != null && contact.instantMessages.size() > 0) {
                for (CBBackupContactBean.CBImBean item : contact.instantMessages) {

                    // CUSTOM_PROTOCOL gets the type upper-cased, so Skype becomes SKYPE, while
                    // PROTOCOL gets the provider code that CBBackup maps from the same string.
                    ops.add(ContentProviderOperation.newInsert(
                            dataUri)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA, item.username)
                            .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
                                    CBBackup.cbToNabImType(item.type))
                            .withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, item.type.toUpperCase())
                            .build());
                }
            }

            //Note
            ops.add(ContentProviderOperation.newInsert(dataUri)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.CommonDataKinds.Organization.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, contact.note)
                    .build());

            //URL
            if (contact.urls != null && contact.urls.size() > 0) {
                for (CBBackupContactBean.CBUrlBean item : contact.urls) {
                    ops.add(ContentProviderOperation.newInsert(
                            dataUri)
                            .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID,
                                    rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Website.URL, item.value)
                            .withValue(ContactsContract.CommonDataKinds.Website.TYPE,
                                    CBBackup.cbToNabWebsiteType(item.type))
                            .build());
                }
            }

            //Birthday
            if (contact.birthday != null && contact.birthday.day != 0 && contact.birthday.month != 0) {
                // A birthday is written only when day and month are nonzero, as year-month-day
                // without zero padding: a year Y with month 3 and day 7 gives Y-3-7.
                String birthdayString = (contact.birthday.year + "-") + (contact.birthday.month + "-") +
                        contact.birthday.day;

                ops.add(ContentProviderOperation.newInsert(
                        dataUri)
                        .withValueBackReference(
                                ContactsContract.Data.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, birthdayString)
                        .withValue(ContactsContract.CommonDataKinds.Event.TYPE,
                                ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                        .build());
            }

            //Dates
            if (contact.dates != null && contact.dates.size() > 0) {
                for (CBBackupContactBean.CBProfileBean item : contact.dates) {
                    // Other dates use the same unpadded format but skip the nonzero check, so a
                    // stored day or month of 0 still produces a row.
                    String dateString = (item.year + "-") + (item.month + "-") + item.day;

                    ops.add(ContentProviderOperation.newInsert(
                            dataUri)
                            .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID,
                                    rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, dateString)
                            .withValue(ContactsContract.CommonDataKinds.Event.TYPE,
                                    CBBackup.cbToNabEventType(item.type))
                            .build());
                }
            }

            //Image
            if (!CBUtil.isEmpty(contactPhotoFileName)) {
                // The photo path is the backup's contacts folder plus the file name from the
                // summary index. A missing or unreadable file decodes to null, and then no photo
                // row is added.
                String contactPath = CBBackup.contactDir(backupTitle) + contactPhotoFileName;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap thumbImage = BitmapFactory.decodeFile(contactPath);
                if (thumbImage != null) {
                    // Re-encoding as PNG produces the byte array that the PHOTO column takes;
                    // quality 100 has no effect on PNG output.
                    thumbImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] imgByte = stream.toByteArray();
                    // IS_SUPER_PRIMARY set to 1 marks this photo as the contact's default.
                    ops.add(ContentProviderOperation.newInsert(dataUri)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                            .withValue(ContactsContract.CommonDataKinds.Photo.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, imgByte)
                            .build());
                }
            }

            // Asking the Contact provider to create a new contact
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            error = e;
        } finally {
            String logMessage = "Restored Contact\n" +
                    "Name: " + contactName + "\n" +
                    "Account Name: " + (CBUtil.isEmpty(accountName) ? "Local Contacts" : accountName) + "\n" +
                    "Account Type: " + (CBUtil.isEmpty(accountType) ? "Local Contacts" : accountType);

            // Success is logged when there is no error or when the error has an empty message.
            if (CBUtil.isEmpty(error != null ? error.getMessage() : "")) {
                logMessage += "\nState: Success";
            } else {
                logMessage += "\nState: Failure";
                logMessage += "\nError Message: " + (error != null ? error.getMessage() : "");
                // A failure entry includes the whole contact bean as JSON.
                logMessage += "\nContact Details: " + new GsonBuilder().disableHtmlEscaping().create().toJson(contact);
            }

            if (CBPreferences.isLogBackupRequest()) {
                CBBackupLog.logMessage(logMessage);
            }
        }
    }

    /**
     * Deletes every raw contact the provider returns, using one applyBatch per row. A failure on
     * one row is printed and the loop moves to the next. Without READ_CONTACTS no rows are listed
     * and nothing is deleted.
     */
    public void deleteAllContactsFromNAB(Context context) {
        Cursor cursor = null;

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            cursor = context.getContentResolver().query(
                    ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);
        }

        while (cursor != null && cursor.moveToNext()) {
            try {
                long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
                String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));

                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                // Sent as the caller_is_syncadapter query parameter; as a sync adapter the
                // provider removes the row outright instead of only flagging it as deleted for its
                // account's sync.
                String callerIsSyncAdapter = "false";

                // Yahoo raw contacts are deleted as the sync adapter
                if (!CBUtil.isEmpty(accountType) && accountType.equals("com.yahoo.mobile.client.share.account")) {
                    callerIsSyncAdapter = "true";
                }

                // The selection on the raw contact _ID removes only the row the cursor is on.
                ops.add(ContentProviderOperation.newDelete(
                        ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(
                                ContactsContract.CALLER_IS_SYNCADAPTER, callerIsSyncAdapter).build())
                        .withSelection(ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(id)})
                        .build());

                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (RemoteException | OperationApplicationException | IllegalStateException | SecurityException e) {
                e.printStackTrace();
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Finds the id mapped to this device contact. If one exists, it removes that id from local
     * sync data and asks CBCrudManager to delete it; nothing happens when either lookup is empty.
     * Only the error callback has a visible effect: a short toast on the given context.
     */
    public void deleteContactFromSync(final Context context, CBBackupContactBean contact) {
        // contact.id must parse as a long, or a NumberFormatException is thrown before any lookup.
        String esid = CBData.getInstance().getNabuEsid(Long.parseLong(contact.id));
        if (!CBUtil.isEmpty(esid)) {
            String id = CBData.getInstance().getCircleBackIdForEsid(esid);
            if (!CBUtil.isEmpty(id)) {
                // Local sync data is removed before the delete request, and the error callback
                // does not restore it.
                CBSyncData.delete(id);

                JSONObject param = new JSONObject();
                try {
                    param.put("preserveSuggestedGroupIDs", false);

                    JSONArray array = new JSONArray();
                    array.put(id);
                    param.put("idList", array);
                } catch (Exception e) {
                    Log.d("log.circleback", e.toString());
                }

                ArrayList<String> selectedContactId = new ArrayList<>();
                selectedContactId.add(id);
                // The online and offline callbacks are empty, so success needs no further handling
                // here.
                CBCrudManager.INSTANCE.deleteContact(selectedContactId, new OnNetworkActions() {
                    @Override
                    public void online(CBContactBean contactBean) {

                    }

                    @Override
                    public void offline() {

                    }

                    @Override
                    public void onError(String errorMsg) {
                        Toast.makeText(context, R.string.network_server_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Service names stored in IM entries; Other also covers unknown protocols and the
     * messaging-profile rows.
     */
    private static final String T_OTHER = "Other";
    private static final String T_AIM = "AIM";
    private static final String T_MSN = "MSN";
    private static final String T_YAHOO = "Yahoo";
    private static final String T_SKYPE = "Skype";
    private static final String T_QQ = "QQ";
    private static final String T_GOOGLE_TALK = "Google Talk";
    private static final String T_ICQ = "ICQ";
    private static final String T_JABBER = "Jabber";

    /**
     * Reads the summary JSON from mainBackupDirPath, then the backup title folder, then
     * summaryFileName, joining lines without separators, which keeps the JSON valid. After an
     * IOException the result holds a null list, not an empty one.
     */
    public SummaryDetails readContactsSummary(String backupTitle) {
        CBBackupSummaryBean contactSummary = null;
        try {
            String filePath = CBBackup.mainBackupDirPath + File.separator + backupTitle + File.separator + CBBackup.summaryFileName;
            File file = new File(filePath);

            FileInputStream is = new FileInputStream(file);
            InputStreamReader streamReader = new InputStreamReader(is);

            BufferedReader reader = new BufferedReader(streamReader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            is.close();

            Gson gson = new Gson();
            String json = sb.toString();
            contactSummary = gson.fromJson(json, CBBackupSummaryBean.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        SummaryDetails details = new SummaryDetails(contactSummary != null ?
                contactSummary.index : null);

        return details;
    }

    /**
     * Returns the contact file's text with line breaks removed. After an IOException it returns
     * whatever was read so far, which is an empty string if the file could not be opened.
     */
    public String readContactFromFile(String backupTitle, String fileName) {
        String contactFilePath;
        StringBuilder sb = new StringBuilder();

        try {
            // contactDir supplies the backup's contacts folder; the file name is appended
            // directly, so it is expected to end with a separator.
            contactFilePath = CBBackup.contactDir(backupTitle) + fileName;
            Log.e("CBTAG", "contactFilePath is :" + contactFilePath);
            File file = new File(contactFilePath);


            FileInputStream is = new FileInputStream(file);
            InputStreamReader streamReader = new InputStreamReader(is);

            BufferedReader reader = new BufferedReader(streamReader);
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);

            }

            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Formats the current time in the default time zone as the full US month name, a two-digit day
     * and a four-digit year; it is used only in the backup start log.
     */
    private String getCurrentDate() {
        TimeZone tz = TimeZone.getDefault();
        DateFormat df = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        df.setTimeZone(tz);
        String date = df.format(new Date(System.currentTimeMillis()));

        return date;
    }

    /**
     * Holds the summary's index entries for one backup; the list is null when readContactsSummary
     * could not read the summary.
     */
    public static class SummaryDetails {
        ArrayList<Index> contacts = new ArrayList<>();

        SummaryDetails(ArrayList<Index> contacts) {
            this.contacts = contacts;
        }

        public ArrayList<Index> getSummary() {
            return contacts;
        }

    }

    /**
     * Writes the bitmap as PNG into the contacts folder. Any exception, including one from a null
     * bitmap after a failed decode, is printed and can leave a partial file. The stream is closed
     * in the finally block whenever it was opened.
     */
    private void saveContactPhoto(Bitmap bitmap, File dir, String fileName) {
        File file = new File(dir, fileName);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
