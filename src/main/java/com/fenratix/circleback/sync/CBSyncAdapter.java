/*
 * Keeps the device address book (NAB) and the app's contacts in step when the framework runs a
 * sync. onPerformSync runs its phases in order: device contacts new to the app are posted to the
 * server, and contacts deleted on the device may be deleted on the server and are then removed
 * locally. Next, each app contact is written to the NAB according to its status in CBSyncData,
 * rows marked deleted in CBSyncData are removed from the NAB, and a server fetch may be started.
 * Server answers arrive later through listeners, so two fields track posts in flight and block a
 * new sync until they finish. Finally the sync time is handed to a handler that saves it, and
 * content observers are notified.
 */
package com.fenratix.circleback.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.ContactUploadBean;
import com.fenratix.circleback.core.CBSigCapManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBSyncData;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.nab.CBNabReader;
import com.fenratix.circleback.nab.CBNabUtils;
import com.fenratix.circleback.nab.CBNabWriter;
import com.fenratix.circleback.request.CBContactsRequests;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBSyncLog;
import com.fenratix.circleback.util.CBUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class CBSyncAdapter extends AbstractThreadedSyncAdapter {

    public static final String TAG = "com.fenratix.sync";
    /**
     * This is true from the moment an addContact request is sent until either listener runs. While
     * it is true, or any addContact request is still pending, onPerformSync returns at once.
     */
    private volatile boolean postContactInProgress = false;
    /**
     * Counts addContact requests sent and not yet answered: it is incremented before each request
     * and decremented by whichever listener runs. With several requests in flight, the first
     * answer sets postContactInProgress back to false, so this count is what keeps new syncs out
     * until the last answer arrives.
     */
    private final AtomicInteger pendingContactPosts = new AtomicInteger();
    private final Context mContext;
    private final ContentResolver mContentResolver;
    /**
     * Built with the constructing thread's looper, and CBSyncService builds the adapter in
     * onCreate, so saved sync times are written on the main thread.
     */
    private final SyncHandler mHandler;
    /**
     * Holds the start time in milliseconds, and the duration in seconds is derived from it at the
     * end of onPerformSync.
     */
    private long syncDuration;

    public CBSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mContentResolver = context.getContentResolver();
        mHandler = new SyncHandler(mContext);
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient provider, SyncResult syncResult) {

        // While any post is in flight the whole pass is skipped, not just the new-contact phase.
        if (postContactInProgress || pendingContactPosts.get() > 0) {
            return;
        }

        syncDuration = System.currentTimeMillis();

        if (CBPreferences.isLogSyncRequest()) {
            // start log
            CBSyncLog.logMessage("Beginning contact synchronization");
        }

        /*
        * CONTACTS ADDED:
        * Contacts which were added to the device but are not yet known to the app.
        * */

        Cursor newContacts = CBNabReader.getNewContactsCursor(mContentResolver);

        // A null cursor skips this phase, and each row gives one raw contact id with its contact
        // id.
        while (newContacts != null && newContacts.moveToNext()) {

            final int rawId = newContacts.getInt(newContacts.getColumnIndex(ContactsContract.RawContacts._ID));
            final int contactId = newContacts.getInt(newContacts.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));

            // Each new contact gets its own bean: the answer handlers run after the loop has moved on.
            final ContactUploadBean contactBean = new ContactUploadBean();
            contactBean.contact = CBNabUtils.getNewRawContactFromNab(rawId, mContext);

            if (contactBean.contact != null) {
                if (CBPreferences.isLogSyncRequest()) {
                    // start log
                    CBSyncLog.logMessage("NEW in CircleBack NAB\n" +
                            "Name: " + contactBean.contact.firstName + " " + contactBean.contact.lastName + "\n" +
                            "Message: start processing");
                }
            } else {
                if (CBPreferences.isLogSyncRequest()) {
                    CBSyncLog.logMessage("NEW in CircleBack NAB\n" +
                            "Name: UNKNOWN\n" +
                            "Message: raw contact not found");
                }
            }

            // A contact that couldn't be read is only logged above, so no request is sent and the
            // counters stay untouched.
            if (contactBean.contact != null) {
                // Both guards are set before the request is queued, so a sync started while it is
                // in flight returns at once.
                postContactInProgress = true;
                pendingContactPosts.incrementAndGet();
                CBContactsRequests.addContact(contactBean, new Response.Listener<CBContactBean>() {
                    @Override
                    public void onResponse(CBContactBean response) {
                        // The counters are released first, so they clear even if the address-book
                        // writes below throw.
                        pendingContactPosts.decrementAndGet();
                        postContactInProgress = false;

                        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                        // A single-operation batch sets the raw contact's SOURCE_ID to the id the
                        // server assigned, linking the device row to the server record.
                        ops.add(ContentProviderOperation
                                .newUpdate(ContactsContract.RawContacts.CONTENT_URI)
                                .withSelection(ContactsContract.RawContacts._ID + "=?",
                                        new String[]{rawId + ""})
                                .withValue(ContactsContract.RawContacts.SOURCE_ID, response.contactId)
                                .build());

                        String logMessage;

                        try {
                            // If the batch fails, the sync-data link, the external source id and
                            // both NAB additions are all skipped, and only the log message
                            // changes.
                            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                            // sync owned contact i.e. from nabu to app
                            CBSyncData.insert(response.contactId, rawId);
                            // create external source id: i<device contact id>|d<device unique id>
                            String externalSourceId = "i<" + contactId + ">";
                            // For device contact id 42 this gives "i<42>|d<" followed by the
                            // stored unique id and ">".
                            externalSourceId += "|d<" + CBPreferences.getUniqueId() + ">";
                            CBData.getInstance().addExternalSourceIdToContact(response.contactId, externalSourceId);

                            // add contact to NAB
                            CBNabWriter.addContactToNab(response.contactId, mContentResolver, false, "com.fenratix", CBPreferences.getLoginUser());

                            // import contacts to default account
                            SharedPreferences preferences = mContext.getSharedPreferences(
                                    "app_preference_default_account", Context.MODE_MULTI_PROCESS);
                            // Unlike the update phase, this call runs even when no default account
                            // name is stored, passing a null name and an empty type.
                            String accountName = preferences.getString("key_default_account_name", null);
                            String accountType = preferences.getString("key_default_account_type", "");
                            CBNabWriter.addContactToNab(response.contactId, mContentResolver, true, accountType, accountName);

                            logMessage = "post contact API successful";
                        } catch (RemoteException | OperationApplicationException e) {
                            e.printStackTrace();
                            logMessage = "post contact API successful | exception when updating NAB";
                        }

                        if (CBPreferences.isLogSyncRequest()) {
                            CBSyncLog.logMessage("NEW in CircleBack NAB\n" +
                                    "Name: " + contactBean.contact.firstName + " " + contactBean.contact.lastName + "\n" +
                                    "Message: " + logMessage);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The same counters are released on failure, and the device contact gets
                        // no SOURCE_ID from this attempt.
                        pendingContactPosts.decrementAndGet();
                        postContactInProgress = false;

                        if (CBPreferences.isLogSyncRequest()) {
                            // store error
                            CBSyncLog.logMessage("NEW in CircleBack NAB\n" +
                                    "Name: " + contactBean.contact.firstName + " " + contactBean.contact.lastName + "\n" +
                                    "Message: Network Error - " + error.getClass().toString());
                        }
                    }
                });
            }
        }

        // The cursor can be closed while requests are still pending, because each listener uses
        // the final rawId, contactId and bean captured when it was created.
        if (newContacts != null && !newContacts.isClosed())
            newContacts.close();

        /*
        * CONTACTS DELETED:
        * Contacts removed from the NAB.
        * For synced ones, we delete the contact on Nabu; then their row is removed from the local data
        * */

        Cursor deletedContacts = CBNabReader.getDeletedContactsCursor(mContentResolver);

        while (deletedContacts != null && deletedContacts.moveToNext()) {

            final long rawid = deletedContacts.getLong(deletedContacts.getColumnIndex(ContactsContract.RawContacts._ID));

            if (CBPreferences.isLogSyncRequest()) {
                // start log
                CBSyncLog.logMessage("DELETE in CircleBack NAB\n" +
                        "RawID: " + rawid + "\n" +
                        "Message: start processing");
            }

            // This overload looks the status up by raw contact id, while the update phase below
            // uses the one keyed by app contact id.
            int syncStatus = CBSyncData.getSyncStatus(rawid);

            // Only status 1 triggers a server delete. Every other status is just logged and still
            // reaches the local deletions at the end of the loop body.
            if (syncStatus == 1) {

                final String cbid = CBSyncData.getCbId(rawid);

                int localID = CBData.getInstance().getContactLocalID(cbid);
                boolean isManuallyAdded = CBData.getInstance().checkManualAddStatus(localID);

                // get default merged accounts
                SharedPreferences preferences = mContext.getSharedPreferences(
                        "app_preference_default_account", Context.MODE_MULTI_PROCESS);
                // Stored as a JSON object mapping account name to account type, as the update
                // phase reads it, and a missing key leaves the map empty.
                String mergedAccountsRaw = preferences.getString("key_default_merged_accounts", null);

                Map<String, String> mergedAccounts = new HashMap<>();
                if (mergedAccountsRaw != null) {
                    mergedAccounts = new Gson().fromJson(mergedAccountsRaw, new TypeToken<Map<String, String>>(){}.getType());
                }

                // with merged accounts, only manually added contacts are processed
                if (mergedAccounts.size() > 0 && !isManuallyAdded) {
                    // Skipping here also bypasses the NAB and sync-data deletions below, so this
                    // raw contact's local rows are left as they are.
                    continue;
                }

                ArrayList<String> cbids = new ArrayList<>();
                cbids.add(cbid);

                // The local deletions after this call run right away rather than in these
                // callbacks, so they happen whatever the server result, and online and offline log
                // the same text.
                CBCrudManager.INSTANCE.deleteContact(cbids, new OnNetworkActions() {
                    @Override
                    public void online(CBContactBean response) {
                        if (CBPreferences.isLogSyncRequest()) {
                            CBSyncLog.logMessage("DELETE in CircleBack NAB\n" +
                                    "RawID: " + rawid + ", CBID: " + cbid +"\n" +
                                    "Message: API delete successful");
                        }
                    }

                    @Override
                    public void offline() {
                        if (CBPreferences.isLogSyncRequest()) {
                            CBSyncLog.logMessage("DELETE in CircleBack NAB\n" +
                                    "RawID: " + rawid + ", CBID: " + cbid +"\n" +
                                    "Message: API delete successful");
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (CBPreferences.isLogSyncRequest()) {
                            // store error
                            CBSyncLog.logMessage("DELETE in CircleBack NAB\n" +
                                    "RawID: " + rawid + ", CBID: " + cbid +"\n" +
                                    "Message: network error - " + errorMessage);
                        }
                    }
                });

            } else {
                if (CBPreferences.isLogSyncRequest()) {
                    CBSyncLog.logMessage("DELETE in CircleBack NAB\n" +
                            "RawID: " + rawid + "\n" +
                            "Message: skipped because sync status was " + syncStatus);
                }
            }

            // delete contact from NAB - CB
            CBNabWriter.deleteContactFromNab(rawid, mContentResolver);

            // delete the row in data table
            CBSyncData.delete(rawid);
        }

        if (deletedContacts != null)
            deletedContacts.close();

        /*
        * CONTACTS UPDATED + CONTACTS ADDED:
        * Write the app's contacts to the NAB: update changed ones and add new ones.
        * */

        Cursor cursor = CBData.getAllContactIndicesCursor();

        // Each row is wrapped in its own try, so an exception for one contact is printed and the
        // loop moves on to the next.
        while (cursor != null && cursor.moveToNext()) {

            try {
                String currentCBId = cursor.getString(cursor.getColumnIndex("contactId"));

                // A null contactId skips just this row. Rows after it are still processed.
                if (currentCBId == null) {
                    continue;
                }

                String externalSourceId = cursor.getString(cursor.getColumnIndex("externalSourceId"));
                final int rawId;

                if (externalSourceId != null) {
                    // A contact with an external source id is mapped to a raw contact id through
                    // it. Without one, rawId is 0 and case 0 creates no sync-data link.
                    rawId = CBData.getNabuRawid(externalSourceId);
                } else {
                    rawId = 0;
                }

                int isManuallyMerged = cursor.getInt(cursor.getColumnIndex("isManualMerged"));

                // Status is looked up by app contact id, and only 0 and 2 do work: every other
                // value, including 1, falls to default.
                int cbSyncStatus = CBSyncData.getSyncStatus(currentCBId);

                switch (cbSyncStatus) {
                    default:
                        //no need to do anything in this case, just skip to the next contact
                        break;
                    case 2:

                        // update contact in NAB - CB
                        CBNabWriter.updateContactInNab(currentCBId, mContentResolver);

                        syncResult.stats.numUpdates++;

                        break;
                    case 0:
                        if (rawId != 0) {
                            //sync owned contact i.e. from nabu to app
                            CBSyncData.insert(currentCBId, rawId);
                            CBContactBean localContactBean = CBData.getContact(currentCBId);
                            if (localContactBean != null) {
                                // This entry is logged whatever the logging preference, unlike the
                                // other sync log entries.
                                CBSyncLog.logMessage("NEW in app\n" +
                                        "Name: " + localContactBean.firstName + " " + localContactBean.lastName + "\n" +
                                        "RawID: " + rawId);
                            }
                        }

                        // add contact to NAB - CB
                        CBNabWriter.addContactToNab(currentCBId, mContentResolver, false, "com.fenratix", CBPreferences.getLoginUser());

                        // get default account details
                        SharedPreferences preferences = mContext.getSharedPreferences(
                                "app_preference_default_account", Context.MODE_MULTI_PROCESS);
                        // Without a stored default account name, the contact is added under the
                        // "com.fenratix" account only. Example: with sync on and a name stored, a
                        // contact with no external source id is imported to further accounts,
                        // while one with an external source id and isManualMerged 0 is not.
                        String accountName = preferences.getString("key_default_account_name", null);

                        // if sync is enabled, a default destination account is set and the contact
                        // has no external source id or was merged manually, import it to the destination account
                        if (CBPreferences.isSyncEnabled() && accountName != null
                                && (CBUtil.isEmpty(externalSourceId) || isManuallyMerged == 1)) {

                            // get active id for sqlite db
                            int id = cursor.getInt(cursor.getColumnIndex("_id"));

                            String mergedAccountsRaw = preferences.getString("key_default_merged_accounts", null);
                            Map<String, String> mergedAccounts = new HashMap<>();
                            if (mergedAccountsRaw != null) {
                                mergedAccounts = new Gson().fromJson(mergedAccountsRaw, new TypeToken<Map<String, String>>(){}.getType());
                            }

                            // Keys are account names and values are types, matching the
                            // type-then-name order of addContactToNab. The key is then cleared,
                            // and SharedPreferences updates its in-memory copy at once on apply,
                            // so later rows in this same loop read no merged accounts and take the
                            // else branch.
                            if (mergedAccounts.size() > 0) {
                                for (Map.Entry<String, String> entry : mergedAccounts.entrySet()) {
                                    CBNabWriter.addContactToNab(currentCBId, mContentResolver, true, entry.getValue(), entry.getKey());
                                }
                                //reset key
                                preferences.edit().putString("key_default_merged_accounts", null).apply();
                            } else {
                                // Without merged accounts, only contacts the user entered are
                                // copied to the default account.
                                if (CBData.getInstance().isUserEntered(id)) {
                                    String accountType = preferences.getString("key_default_account_type", "");
                                    CBNabWriter.addContactToNab(currentCBId, mContentResolver, true, accountType, accountName);
                                }
                            }
                        }

                        // Counted for every status-0 row, whether or not any account received the
                        // contact.
                        syncResult.stats.numInserts++;

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cursor != null)
            cursor.close();

        /*
        * Handle contacts that have been marked as deleted in the sync data.
        * */

        Cursor delete = CBSyncData.getDeletedContactsCursor();
        // These rows come from sync data rather than the address book, and each is removed from
        // the NAB and counted. The sync-data rows themselves are not deleted here, and deletions
        // from the earlier device-delete phase are not counted in numDeletes.
        while (delete != null && delete.moveToNext()) {

            long rawId = delete.getLong(delete.getColumnIndex("raw_id"));

            // delete contact from NAB - CB
            CBNabWriter.deleteContactFromNab(rawId, mContentResolver);

            syncResult.stats.numDeletes++;
        }

        if (delete != null)
            delete.close();

        // fetch updates from server
        if (CBPreferences.isFetchUpdateFromServer()) {
            CBPreferences.saveFetchUpdateFromServer();
            CBSigCapManager.fetchUpdatesFromServer();
        }

        // The counts cover only the later phases, so posts from the first phase are not included.
        if (CBPreferences.isLogSyncRequest()) {
            CBSyncLog.logMessage("Contact synchronization complete\n" +
                    "Inserts: " + syncResult.stats.numInserts + "\n" +
                    "Updates: " + syncResult.stats.numUpdates + "\n" +
                    "Deletes: " + syncResult.stats.numDeletes);
        }

        // send message to send data to main UI thread to set the sync date-time
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy hh:mmaa", Locale.US);
        // Gives day/month/two-digit year and 12-hour time, with a lowercase am or pm and no space
        // before it. Locale.US keeps the marker as AM or PM, so the replace calls match.
        String dateTime = simpleDateFormat.format(new Date()).replace("AM", "am").replace("PM", "pm");
        // The string travels in a Message so that SyncHandler writes it on the handler's thread
        // rather than the sync thread.
        Message msg = mHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("message", dateTime);
        msg.setData(data);
        mHandler.sendMessage(msg);

        Map<String, Long> attrs = new HashMap<>();
        // Whole seconds by integer division, so a pass of 2500 ms gives 2.
        long duration = (System.currentTimeMillis() - syncDuration) / 1000;
        attrs.put("duration", duration);

        // notify observers of the content provider
        getContext().getContentResolver().notifyChange(CBContentProvider.Companion.getUri(), null, true);
    }

    /**
     * Static, so it keeps no reference to the adapter, and it holds the context only weakly.
     */
    private static class SyncHandler extends Handler {

        private final WeakReference<Context> mContext;

        SyncHandler(Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {

            String strDate = msg.getData().getString("message");
            // Saves the formatted time under "key_sync_date_time" in the "app_preference_sync"
            // file, which needs the context to still be reachable when the message is handled.
            mContext.get().getSharedPreferences("app_preference_sync",
                    Context.MODE_MULTI_PROCESS).edit().putString("key_sync_date_time",
                    strDate).apply();
        }
    }
}
