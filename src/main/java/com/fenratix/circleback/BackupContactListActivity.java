/*
 * Lists the contacts saved in one backup directory and restores all of them, or a checked subset,
 * into the device address book. onCreate reads the backup summary on a worker thread, then
 * setupContacts turns each summary entry that matches the search text into a sorted Contact row
 * for a letter-sectioned adapter. A restore goes through the erase prompt and
 * checkAccountAvailabilityTask, or, for a partial selection, is prepared inline; both build a map
 * from parsed contact to photo file name and a map of device accounts. When a contact's source
 * account is missing, an account picker runs before the restore tasks call restoreContacts for
 * each contact.
 */
package com.fenratix.circleback;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.fenratix.circleback.bean.CBBackupContactBean;
import com.fenratix.circleback.bean.CBBackupSummaryBean;
import com.fenratix.circleback.core.CBBackupManager;
import com.fenratix.circleback.sync.CBSyncUtils;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBBackup;
import com.fenratix.circleback.util.CBBackupLog;
import com.fenratix.circleback.util.CBCircleTransform;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own row-click and search-text listener; the contacts list, summaryBeans,
 * progressDialog and the picked account fields are shared by the tasks and dialogs below.
 */
public class BackupContactListActivity extends CBListActivity
        implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
    /**
     * Intent extra keys: the backup directory path as a String, and the backup time as a long in
     * milliseconds that is formatted into the action bar title.
     */
    public static final String KEY_BACKUP_DIR = "BACKUP_DIR";
    public static final String KEY_BACKUP_TITLE = "BACKUP_TITLE";

    /**
     * Letters that may appear as a section header; a header shows its first sort letter only when
     * that letter occurs here, so digits, symbols and the "#" used for empty names get a blank
     * header.
     */
    private static final String alphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    ActionBar _actionBar;
    Menu _menu;
    /**
     * Rows currently shown, in sortName order. ListView positions index this list directly, which
     * the restore loops and onItemClick rely on. setupContacts only appends, so every caller
     * clears it first, except the first load, when it is still empty.
     */
    public ArrayList<Contact> contacts = new ArrayList<>();
    private ListView list = null;
    private ProgressDialog progressDialog = null;
    private String backupDir;
    private ActionMode actionMode;
    private Button restoreBackups;
    private SearchView searchView;

    /**
     * Set by readSummaryFromFileTask on a worker thread; stays null until then, and setupContacts
     * adds nothing while it is null.
     */
    ArrayList<CBBackupSummaryBean.Index> summaryBeans;
    /**
     * Account picked in the account picker dialog; both null means no pick yet. Reset each time
     * the picker opens and read by its Done button.
     */
    private String sourceAccountType = null;
    private String sourceAccountName = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_contact_list);
        backupDir = getIntent().getStringExtra(KEY_BACKUP_DIR);
        // A missing title extra gives 0, which dateChanger formats as the epoch date in the device
        // time zone.
        long backupTitle = getIntent().getLongExtra(KEY_BACKUP_TITLE, 0);

        _actionBar = getActionBar();
        if (_actionBar != null) {
            _actionBar.setTitle(CBFont.forActionBar(
                String.format(getString(R.string.backup), dateChanger(backupTitle))));
        }
        list = getListView();
        list.setDivider(null);
        // In this mode a long press starts the action mode and later taps toggle checks; taps
        // outside the action mode go to onItemClick.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        list.setMultiChoiceModeListener(new MultiChoiceModeListener());
        list.setOnItemClickListener(this);
        restoreBackups = (Button) findViewById(R.id.restoreBackups);
        restoreBackups.setTypeface(CBFont.TYPEFACE.museoSans500());
        restoreBackups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreBackups();
            }
        });
        // The summary loads off the main thread behind the "loading" progress text. Afterwards the
        // unfiltered list is built and the options menu is rebuilt, so the search item shows only
        // once contacts exist.
        readSummaryFromFileTask readSummaryFromFileTask = new readSummaryFromFileTask(backupDir) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showDialog(true, true);
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                setupContacts(null);
                invalidateOptionsMenu();
                showDialog(false, false);
            }
        };
        readSummaryFromFileTask.execute((Void) null);
    }

    /**
     * No check, or every row checked, counts as a full restore and goes through the erase prompt;
     * anything in between restores only the checked rows. For example, 40 rows with 40 checked is
     * full, and 40 rows with 3 checked is partial.
     */
    private void restoreBackups() {
        if (list.getCheckedItemCount() == 0 || list.getCheckedItemCount() == list.getCount()) {
            if (CBPreferences.isLogBackupRequest()) {
                CBBackupLog.logMessage("###################################");
                CBBackupLog.logMessage("Backup Restore Started\nType: Full\nCount: " +
                        list.getCount());
            }
            restoreBackupDialog();
        } else {
            if (CBPreferences.isLogBackupRequest()) {
                CBBackupLog.logMessage("###################################");
                CBBackupLog.logMessage("Backup Restore Started\nType: Partial\nCount: " +
                        list.getCheckedItemCount());
            }
            SparseBooleanArray selectedItems = list.getCheckedItemPositions();
            final Map<CBBackupContactBean, String> contactsToRestore =
                    new HashMap<>();
            // Device accounts are keyed by name with the type as value, leaving out the app's own
            // type and one other excluded type. Because the key is the name, two accounts with the
            // same name but different types leave only the later one.
            AccountManager accountManager = AccountManager.get(CBApplication.context());
            Account[] persistedAccounts = accountManager.getAccounts();
            TreeMap<String, String> accounts = new TreeMap<>();
            for (Account currentDevice : persistedAccounts) {
                if (!currentDevice.type.equals("com.fenratix") && !currentDevice.type.equals("com.salesforce.login")) {
                    accounts.put(currentDevice.name, currentDevice.type);
                }
            }
            // One key stands for phone-local contacts: an empty name and type on most devices, or
            // the vnd.sec.contact.phone key where the manufacturer string contains the vendor name
            // checked here. Backed-up source names are compared against these keys.
            if (!android.os.Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                accounts.put("", "");
            } else {
                accounts.put("vnd.sec.contact.phone", "vnd.sec.contact.phone");
            }
            boolean sourceAvailable = true;
            // Each summary entry is matched to the checked row with the same identifier. That
            // row's JSON file is read and parsed, and its photo file name, or "" when it has none,
            // becomes the map value. A null bean is still put in the map and skipped later by the
            // restore tasks.
            for (CBBackupSummaryBean.Index index : summaryBeans) {
                for (int i = 0; i < list.getCount(); i++) {
                    if (selectedItems.get(i) && contacts.get(i).cb_id.equals(index.identifier)) {
                        String contacts = CBBackupManager.getInstance().readContactFromFile(backupDir,
                                this.contacts.get(i).jsonFileName);
                        CBBackupContactBean contactBean = new Gson().fromJson(contacts,
                                CBBackupContactBean.class);
                        contactsToRestore.put(contactBean, this.contacts.get(i).photoThumb == null ? ""
                                : this.contacts.get(i).photoThumb);
                        // A source blocks the direct restore when it has a non-empty type other
                        // than the app's own and its name is not a key in accounts. For example, a
                        // typed source named "Work" on a device without a "Work" account sets
                        // sourceAvailable to false. After that, later contacts are not checked.
                        if (sourceAvailable && contactBean != null && contactBean.accountSources != null)
                            for (CBBackupContactBean.CBAccountSourceBean source : contactBean.accountSources) {
                                if (!CBUtil.isEmpty(source.type) && !source.type.equals("com.fenratix") && !accounts.containsKey(source.name)) {
                                    sourceAvailable = false;
                                }
                            }
                    }
                }
            }
            // A missing source opens the account picker. Otherwise each contact goes back into its
            // own accounts, with no erase for a partial restore.
            if (!sourceAvailable) {
                showAccountsList(accounts, contactsToRestore, false);
            } else {
                restoreContactsPreProcessTask showDialogNewAccountDialogTask = new restoreContactsPreProcessTask(contactsToRestore, false);
                showDialogNewAccountDialogTask.execute();
            }
        }
    }

    /**
     * Yes erases every address-book contact before the full restore, No restores without erasing,
     * and Cancel only logs. The dialog cannot be dismissed without choosing one of these buttons.
     */
    private void restoreBackupDialog() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        dialog.dismiss();
                        if (CBPreferences.isLogBackupRequest()) {
                            CBBackupLog.logMessage("Erase NAB\nAction: Yes");
                        }
                        // The task constructor runs here on the main thread, so its rebuild of the
                        // list finishes before the worker starts.
                        checkAccountAvailabilityTask showDialogDeleteContactsTask =
                                new checkAccountAvailabilityTask(true);
                        showDialogDeleteContactsTask.execute();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        if (CBPreferences.isLogBackupRequest()) {
                            CBBackupLog.logMessage("Erase NAB\nAction: No");
                        }
                        checkAccountAvailabilityTask showDialogNewAccountTask = new checkAccountAvailabilityTask(false);
                        showDialogNewAccountTask.execute();

                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        dialog.dismiss();
                        if (CBPreferences.isLogBackupRequest()) {
                            CBBackupLog.logMessage("Erase NAB\nAction: Cancel");
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(CBFont.getMuseo300Font(R.string.remove_contacts_message))
                .setTitle(CBFont.getMuseo700Font(R.string.remove_contacts))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.yes), dialogClickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.no), dialogClickListener)
                .setNeutralButton(CBFont.getMuseo300Font(R.string.cancel), dialogClickListener)
                .setCancelable(false).show();
    }

    /**
     * Lets the user choose a fallback account for contacts whose source account is gone. Done
     * restores everything, sending contacts without a usable primary account to the chosen
     * account. Skip restores only contacts that still have a source on the device. deleteContacts
     * is passed through unchanged.
     */
    private void showAccountsList(final TreeMap<String, String> accounts,
                                  final Map<CBBackupContactBean, String> contactsToRestore,
                                  final boolean deleteContacts) {
        // Clearing the previous pick means Done refuses to continue until a row is chosen in this
        // dialog.
        sourceAccountType = null;
        sourceAccountName = null;
        final Dialog dialog = new Dialog(getWindow().getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_account_unavailable);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(CBFont.getMuseo700Font(R.string.restore_account_unavailable_title));
        TextView message = (TextView) dialog.findViewById(R.id.message);
        message.setText(CBFont.getMuseo300Font(R.string.restore_account_unavailable_message_multi));
        ListView listView = (ListView) dialog.findViewById(R.id.accounts_list);
        // MyAdapter stores the chosen row in sourceAccountType and sourceAccountName, which Done
        // reads.
        BaseAdapter listAdapter = new MyAdapter(accounts);
        listView.setAdapter(listAdapter);

        Button doneButton = (Button) dialog.findViewById(R.id.btn_done);
        doneButton.setTypeface(CBFont.TYPEFACE.museoSans500());
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sourceAccountType == null && sourceAccountName == null) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            CBFont.getMuseo300Font(R.string.restore_account_unavailable_warning), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // The "restore started" event is sent here because
                    // restoreContactsWithNewAccountTask sends only the completion event, while
                    // restoreContactsPreProcessTask sends both.
                    JSONObject restoreProperties = new JSONObject();
                    try {
                        restoreProperties.put("count", contactsToRestore.size());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CBAnalytics.getInstance().addMixpanelWithParam("backup restore started", restoreProperties);
                    dialog.dismiss();
                    // This one-element source list is the fallback passed to
                    // restoreContactsWithNewAccountTask. A contact whose own primary account still
                    // exists keeps its own sources.
                    ArrayList<CBBackupContactBean.CBAccountSourceBean> accountSources = new ArrayList<>();
                    CBBackupContactBean.CBAccountSourceBean accountSourceBean = new CBBackupContactBean.CBAccountSourceBean();
                    accountSourceBean.type = sourceAccountType;
                    accountSourceBean.name = sourceAccountName;
                    accountSources.add(accountSourceBean);
                    if (CBPreferences.isLogBackupRequest()) {
                        CBBackupLog.logMessage("Source Account Unavailable\n" +
                                "Action: New restore account\n" +
                                "Account Name: " + (CBUtil.isEmpty(sourceAccountName) ? "Local Contacts" : sourceAccountName) +
                                "\nAccount Type: " + (CBUtil.isEmpty(sourceAccountType) ? "Local Contacts" : sourceAccountType));
                    }
                    restoreContactsWithNewAccountTask newAccountTask = new restoreContactsWithNewAccountTask(
                            contactsToRestore, deleteContacts, accounts, accountSources);
                    newAccountTask.execute();
                }
            }
        });

        Button skipButton = (Button) dialog.findViewById(R.id.btn_skip);
        skipButton.setTypeface(CBFont.TYPEFACE.museoSans500());
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A contact is kept when any of its sources has a non-empty type other than the
                // app's own and a name found in accounts. Several matching sources put the same
                // key again, so it is still kept once. Null beans are dropped here. For example, a
                // contact whose only source is a missing "Work" account is skipped.
                Map<CBBackupContactBean, String> filteredContacts = new HashMap<>();
                for (Map.Entry<CBBackupContactBean, String> contactBeanStringEntry : contactsToRestore.entrySet()) {
                    if (contactBeanStringEntry.getKey() != null) {
                        for (CBBackupContactBean.CBAccountSourceBean source : contactBeanStringEntry.getKey().accountSources) {
                            if (!CBUtil.isEmpty(source.type) && !source.type.equals("com.fenratix") && accounts.containsKey(source.name)) {
                                filteredContacts.put(contactBeanStringEntry.getKey(), contactBeanStringEntry.getValue());
                            }
                        }
                    }
                }
                if (CBPreferences.isLogBackupRequest()) {
                    CBBackupLog.logMessage("Source Account Unavailable\nAction: Skip contacts");
                }
                restoreContactsPreProcessTask showDialogNewAccountDialogTask = new restoreContactsPreProcessTask(filteredContacts, deleteContacts);
                showDialogNewAccountDialogTask.execute();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Returns the raw JSON text of one contact file in the backup directory. Callers override
     * onPostExecute to use the text.
     */
    private class readContactFromFileTask extends AsyncTask<Void, Integer, String> {
        String contactFile;

        readContactFromFileTask(String contactFile) {
            super();
            this.contactFile = contactFile;
        }

        @Override
        protected String doInBackground(Void ... params) {
            return CBBackupManager.getInstance().readContactFromFile(backupDir, contactFile);
        }
    }

    /**
     * Prepares a full restore, and optionally erases the address book, on a worker thread. The
     * constructor runs on the creating thread, which is the dialog's click handler.
     */
    private class checkAccountAvailabilityTask extends AsyncTask<Void, Integer, Wrapper> {
        boolean deleteAllContacts;
        int listCount;

        checkAccountAvailabilityTask(boolean deleteAllContacts) {
            super();
            this.deleteAllContacts = deleteAllContacts;
            // An erase removes every contact, so any search filter is dropped and every backed-up
            // row is restored.
            if (deleteAllContacts) {
                contacts.clear();
                setupContacts(null);
            }
            // The row count is captured after any rebuild, and doInBackground loops up to it
            // instead of asking the ListView from the worker thread.
            listCount = list.getCount();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the "restoring" text. The follow-up restoreContactsPreProcessTask calls
            // showDialog(true, ...) while this dialog is still set, so no new dialog is made and
            // this one stays up until that task dismisses it.
            showDialog(true, false);
        }

        @Override
        protected Wrapper doInBackground(Void ... params) {
            Map<CBBackupContactBean, String> contactsToRestore = new HashMap<>();

            AccountManager accountManager = AccountManager.get(CBApplication.context());
            Account[] persistedAccounts = accountManager.getAccounts();
            TreeMap<String, String> accounts = new TreeMap<>();
            for (Account currentDevice : persistedAccounts) {
                if (!currentDevice.type.equals("com.fenratix") && !currentDevice.type.equals("com.salesforce.login")) {
                    accounts.put(currentDevice.name, currentDevice.type);
                }
            }
            if (!android.os.Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                accounts.put("", "");
            } else {
                accounts.put("vnd.sec.contact.phone", "vnd.sec.contact.phone");
            }

            boolean sourceAvailable = true;
            // Same read, parse and source check as the partial path in restoreBackups, but over
            // every row captured in listCount.
            for (CBBackupSummaryBean.Index index : summaryBeans) {
                for (int i = 0; i < listCount; i++) {
                    // A full restore ignores the check state and takes every row currently in the
                    // list. While a search is active without erase, that means only the rows
                    // matching it.
                    if (contacts.get(i).cb_id.equals(index.identifier)) {
                        String contacts = CBBackupManager.getInstance().readContactFromFile(backupDir,
                                BackupContactListActivity.this.contacts.get(i).jsonFileName);
                        CBBackupContactBean contactBean = new Gson().fromJson(contacts,
                                CBBackupContactBean.class);
                        contactsToRestore.put(contactBean, BackupContactListActivity.this.contacts.get(i).photoThumb == null ? ""
                                : BackupContactListActivity.this.contacts.get(i).photoThumb);
                        if (sourceAvailable && contactBean != null && contactBean.accountSources != null) {
                            for (CBBackupContactBean.CBAccountSourceBean source : contactBean.accountSources) {
                                if (!CBUtil.isEmpty(source.type) && !source.type.equals("com.fenratix") && !accounts.containsKey(source.name)) {
                                    sourceAvailable = false;
                                }
                            }
                        }
                    }
                }
            }
            Wrapper wrapper = new Wrapper();
            wrapper.deleteAllContacts = deleteAllContacts;
            wrapper.sourceAvailable = sourceAvailable;
            wrapper.contactsToRestore = contactsToRestore;
            wrapper.accounts = accounts;
            // The erase runs only after every selected contact file has been read into memory,
            // still inside the background step.
            if (deleteAllContacts) {
                CBBackupManager.getInstance().deleteAllContactsFromNAB(getApplicationContext());
            }
            return wrapper;
        }

        @Override
        protected void onPostExecute(final Wrapper wrapper) {
            super.onPostExecute(wrapper);
            // The progress dialog is closed before the picker opens. Any erase has already
            // happened, and deleteAllContacts is passed on so restoreContacts also deletes
            // existing copies.
            if (!wrapper.sourceAvailable) {
                showDialog(false, false);
                showAccountsList(wrapper.accounts, wrapper.contactsToRestore,
                        deleteAllContacts);
            } else {
                restoreContactsPreProcessTask showDialogNewAccountDialogTask = new restoreContactsPreProcessTask(wrapper.contactsToRestore, deleteAllContacts);
                showDialogNewAccountDialogTask.execute();
            }
        }
    }

    /**
     * Carries the results of checkAccountAvailabilityTask from doInBackground to onPostExecute.
     */
    class Wrapper {
        TreeMap<String, String> accounts;
        Map<CBBackupContactBean, String> contactsToRestore;
        boolean sourceAvailable;
        boolean deleteAllContacts;
    }

    /**
     * Chooses the target account from migratedAccount and inserts the contact there, with an empty
     * type and name meaning phone-local. One source is used directly. With several, the first is
     * used unless its type or name is null or its type is the app's own, in which case the second
     * is tried; otherwise, or with none, the contact goes local. On devices without the vendor
     * name, a vnd.sec.contact.phone type also goes local.
     */
    private void restoreContacts(CBBackupContactBean contactBean, String contactPhotoFile,
                                 boolean deleteContacts, ArrayList<CBBackupContactBean.CBAccountSourceBean> migratedAccount) {
        // With the erase flag, a copy that already exists under the contact's id is removed first,
        // so the insert replaces it instead of adding a second one.
        if (CBBackup.isContactExist(contactBean.id) && deleteContacts) {
            CBBackupManager.getInstance().deleteContactFromSync(getApplicationContext(), contactBean);
        }
        if (migratedAccount.size() == 1 && migratedAccount.get(0).type != null && migratedAccount.get(0).name != null) {
            if ((!android.os.Build.MANUFACTURER.toLowerCase().contains("samsung") &&
                    migratedAccount.get(0).type.equals("vnd.sec.contact.phone"))) {
                CBBackupManager.getInstance().insertContactToNAB(getApplicationContext(), contactBean,
                        "", "", contactPhotoFile,backupDir);
            } else {
                CBBackupManager.getInstance().insertContactToNAB(getApplicationContext(), contactBean,
                        migratedAccount.get(0).type,
                        migratedAccount.get(0).name, contactPhotoFile,backupDir);
            }
        } else if (migratedAccount.size() > 1) {
            if (migratedAccount.get(0).type != null && migratedAccount.get(0).name != null &&
                    !migratedAccount.get(0).type.equals("com.fenratix")) {
                if ((!android.os.Build.MANUFACTURER.toLowerCase().contains("samsung") &&
                        migratedAccount.get(0).type.equals("vnd.sec.contact.phone"))) {
                    CBBackupManager.getInstance().insertContactToNAB(getApplicationContext(), contactBean,
                            "", "", contactPhotoFile,backupDir);
                } else {
                    CBBackupManager.getInstance().insertContactToNAB(getApplicationContext(), contactBean,
                            migratedAccount.get(0).type,
                            migratedAccount.get(0).name, contactPhotoFile,backupDir);
                }
            } else if (migratedAccount.get(1).type != null && migratedAccount.get(1).name != null) {
                if ((!android.os.Build.MANUFACTURER.toLowerCase().contains("samsung") &&
                        migratedAccount.get(1).type.equals("vnd.sec.contact.phone"))) {
                    CBBackupManager.getInstance().insertContactToNAB(getApplicationContext(), contactBean,
                            "", "", contactPhotoFile,backupDir);
                } else {
                    CBBackupManager.getInstance().insertContactToNAB(getApplicationContext(), contactBean,
                            migratedAccount.get(1).type,
                            migratedAccount.get(1).name, contactPhotoFile,backupDir);
                }
            } else {
                CBBackupManager.getInstance().insertContactToNAB(getApplicationContext(), contactBean,
                        "", "", contactPhotoFile,backupDir);
            }
        } else {
            CBBackupManager.getInstance().insertContactToNAB(getApplicationContext(), contactBean,
                    "", "", contactPhotoFile,backupDir);
        }
    }

    /**
     * One list row built from a summary entry. sortName is the last name then the first name,
     * lowercased, with no separator; for example "Smith" and "John" give "smithjohn". compareTo
     * orders rows by it, so rows with neither name ("") sort first.
     */
    class Contact implements Comparable<Contact> {
        public String firstName;
        public String lastName;
        public String organization;
        public String initials;
        String cb_id;
        String sortName;
        String photoThumb;
        String jsonFileName;
        CBBackupSummaryBean.Index summaryBean;

        @Override
        public int compareTo(final Contact another) {
            return this.sortName.compareTo(another.sortName);
        }
    }

    /**
     * Reads the tapped row's JSON in the background, then opens the detail screen with the JSON
     * text, the photo file name and the backup directory.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        readContactFromFileTask readContactFromFileTask = new readContactFromFileTask(contacts.get(position).jsonFileName) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showDialog(true, true);
            }

            @Override
            protected void onPostExecute(final String contact) {
                showDialog(false, false);
                Intent intent = new Intent(BackupContactListActivity.this, BackupContactDetailActivity.class);
                intent.putExtra("CONTACT", contact);
                intent.putExtra("CONTACT_PHOTO", contacts.get(position).photoThumb);
                intent.putExtra(KEY_BACKUP_DIR, backupDir);
                startActivity(intent);
            }
        };
        readContactFromFileTask.execute((Void) null);
    }

    /**
     * Sections are character codes: a row's section is the upper-cased first character of its
     * sortName as an int, with "#" for empty names. The adapter holds the same list object as the
     * activity field.
     */
    private class ContactsAdapter extends BaseAdapter implements SectionIndexer {
        Context _ctx;
        ArrayList<Contact> contacts;
        private final LayoutInflater cursorInflater;

        ContactsAdapter(Context ctx, ArrayList<Contact> contacts) {
            super();
            _ctx = ctx;
            this.contacts = contacts;
            cursorInflater = (LayoutInflater) ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(final int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * Linear scan for the first row whose initial equals the given code, or -1 if there is
         * none. For example, 'S' is 83, so the first row whose sortName starts with "s" is
         * returned. Because the rows are sorted, that row starts the group.
         */
        @Override
        public int getPositionForSection(int index) {
            for (int i = 0; i < getCount(); i++) {
                String sortString = contacts.get(i).sortName;
                if (CBUtil.isEmpty(sortString)) {
                    sortString = "#";
                }
                char firstChar = sortString.toUpperCase().charAt(0);
                if (firstChar == index) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * For example, "smithjohn" gives 'S', which is 83. An empty sortName gives '#'.
         */
        @Override
        public int getSectionForPosition(int index) {
            String sortString = contacts.get(index).sortName;
            if (CBUtil.isEmpty(sortString)) {
                sortString = "#";
            }
            return sortString.toUpperCase().charAt(0);
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        /**
         * A row uses the header layout when it is the first row of its letter group. A fresh view
         * is inflated on every call, and the holder is only stored as the view's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItem;
            if (getPositionForSection(getSectionForPosition(position)) == position) {
                listItem = cursorInflater.inflate(R.layout.row_contact_list_head, parent, false);
            } else {
                listItem = cursorInflater.inflate(R.layout.row_contact_list, parent, false);
            }

            ViewHolder holder = new ViewHolder();
            holder.textViewTitle = (TextView) listItem.findViewById(R.id.title);
            holder.subtitle = (TextView) listItem.findViewById(R.id.subtitle);
            holder.avatarInitials = (TextView) listItem.findViewById(R.id.avatar_text);
            holder.header = (TextView) listItem.findViewById(R.id.header);
            holder.selected = listItem.findViewById(R.id.selected);
            holder.photoView = (ImageView) listItem.findViewById(R.id.photo);
            holder.badgeRing = (ImageView) listItem.findViewById(R.id.suggestion);
            holder.badgeBg = (ImageView) listItem.findViewById(R.id.suggestion_badge);
            holder.badgeText = (TextView) listItem.findViewById(R.id.suggestion_badge_text);
            holder.textViewTitle.setTypeface(CBFont.TYPEFACE.museoSans300());
            holder.subtitle.setTypeface(CBFont.TYPEFACE.museoSans500());
            holder.avatarInitials.setTypeface(CBFont.TYPEFACE.museoSans300());
            // Only the header layout has this view, so it is null for plain rows.
            if (holder.header != null) {
                holder.header.setTypeface(CBFont.TYPEFACE.museoSans700());
            }
            holder.badgeText.setTypeface(CBFont.TYPEFACE.museoSans700());

            String firstName = contacts.get(position).firstName;
            String lastName = contacts.get(position).lastName;
            String organization = contacts.get(position).organization;
            //noinspection ConstantConditions
            firstName = firstName != null ? firstName.trim() : "";
            //noinspection ConstantConditions
            lastName = lastName != null ? lastName.trim() : "";

            // With no names, the title shows the bold organization and the subtitle stays empty.
            // With both names, the first name is plain and the last name bold, with the
            // organization below. With one name, that name is shown in bold.
            if (firstName.isEmpty() && lastName.isEmpty()) {
                if (!CBUtil.isEmpty(organization)) {
                    holder.textViewTitle.setText(CBFont.getMuseo700Font(organization));
                } else {
                    holder.textViewTitle.setText("");
                }
                holder.subtitle.setText("");
            } else if ((!firstName.isEmpty() && !lastName.isEmpty())) {
                // Bolding the last name
                holder.textViewTitle.setText(TextUtils.concat(firstName + " ", CBFont.getMuseo700Font(lastName)));
                holder.subtitle.setText(organization);
            } else {
                // Bolding the first or last name because only one is available
                holder.textViewTitle.setText(CBFont.getMuseo700Font(!firstName.isEmpty() ? (firstName + lastName) : (firstName + lastName)));
                holder.subtitle.setText(organization);
            }

            // Up to two letters from the trimmed names; for example "John" with no last name gives
            // "J". An empty string leaves the avatar text blank.
            String initials = "";
            if (!CBUtil.isEmpty(firstName)) {
                initials = initials + firstName.substring(0, 1).toUpperCase();
            }
            if (!CBUtil.isEmpty(lastName)) {
                initials = initials + lastName.substring(0, 1).toUpperCase();
            }
            holder.avatarInitials.setText(initials);

            // The header text is the first sort character, upper-cased, when it appears in the
            // alphabet string. "#" and non-letter initials leave the header blank.
            if (getPositionForSection(getSectionForPosition(position)) == position) {
                String sortString = contacts.get(position).sortName;
                if (CBUtil.isEmpty(sortString)) {
                    sortString = "#";
                }
                sortString = sortString.substring(0, 1).toUpperCase();
                holder.header.setText(alphabet.contains(sortString) ? sortString : "");
            }

            // The overlay opacity is set from the check state on every bind, because the check
            // animation reaches only rows that are visible.
            if (list.isItemChecked(position)) {
                holder.selected.setAlpha(1);
            } else {
                holder.selected.setAlpha(0);
            }

            // The photo path is the contact directory plus the stored file name. The bitmap is
            // cropped to a circle, and if it cannot be decoded the image view is left unchanged.
            if (!CBUtil.isEmpty(contacts.get(position).photoThumb)) {
                Bitmap b = BitmapFactory.decodeFile(CBBackup.contactDir(backupDir) +
                                contacts.get(position).photoThumb);
                if(b != null){
                   Bitmap transformed = new CBCircleTransform().transform(b);
                    holder.photoView.setImageBitmap(transformed);
                }
            }

            // All badge views are hidden in this list.
            holder.badgeText.setVisibility(View.INVISIBLE);
            holder.badgeBg.setVisibility(View.INVISIBLE);
            holder.badgeRing.setVisibility(View.INVISIBLE);

            // Without a subtitle the title moves down 10 dp. With one, the offset is reset to 0,
            // since other rows may have moved it.
            if (holder.subtitle.getText().length() == 0) {
                holder.textViewTitle.setTranslationY(CBUtil.convertDpToPixels(10,
                        BackupContactListActivity.this));
            } else {
                holder.textViewTitle.setTranslationY(0);
            }

            listItem.setTag(holder);

            return listItem;
        }

        private class ViewHolder {
            TextView textViewTitle;
            TextView subtitle;
            TextView avatarInitials;
            TextView header;
            View selected;
            ImageView photoView;
            ImageView badgeRing;
            ImageView badgeBg;
            TextView badgeText;
        }
    }

    /**
     * Handles the selection action mode: the title counts checked rows, the restore button text
     * changes, and check changes are animated.
     */
    private class MultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {
        MultiChoiceModeListener() {
            super();
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            updateSubtitle(actionMode);
            switch (item.getItemId()) {
                case R.id.selectAll:
                    // Select all checks every row while fewer than all are checked, and unchecks
                    // every row once all are checked.
                    selectDeselect(list.getCheckedItemCount() < contacts.size());
                    break;
            }
            return true;
        }

        /**
         * The action mode gets the same menu, with a fresh search view limited to 240 dp. The
         * title starts at "1" and updateSubtitle replaces it with the real count. The restore
         * button text shows that only the selection will be restored.
         */
        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            getMenuInflater().inflate(R.menu.backup_list_menu, menu);
            mode.setTitle(CBFont.forActionBar("1"));
            actionMode = mode;
            restoreBackups.setText(R.string.restore_contacts);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchItem = menu.findItem(R.id.search);
            searchView = (SearchView) searchItem.getActionView();
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(false);
            searchView.setOnQueryTextListener(BackupContactListActivity.this);
            searchView.setQueryHint(CBFont.getMuseo500Font(R.string.search));
            searchView.setMaxWidth(CBUtil.convertDpToPixels(240, BackupContactListActivity.this));
            // The search button is found by the platform's id name at run time and given the app's
            // own icon.
            int searchButtonResId = searchView.getContext().getResources().getIdentifier(
                    "android:id/search_button", null, null);
            ImageView searchButton = (ImageView) searchView.findViewById(searchButtonResId);
            searchButton.setImageResource(R.drawable.ic_action_search);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                setSearchTextColor(searchView);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            // Leaving the action mode drops the stored mode and restores the full-restore button
            // text.
            actionMode = null;
            restoreBackups.setText(R.string.restore_backup);
        }

        @Override
        public void onItemCheckedStateChanged(final ActionMode mode, final int position,
                                              final long id, final boolean checked) {
            updateSubtitle(mode);

            // Animate selections
            View row = getViewByPosition(position);
            final View selected = row == null
                    ? null : row.findViewById(R.id.selected);
            // Only visible rows are animated. The check that starts the action mode (count 1) and
            // the removal of the last check (count 0) are not animated; bind-time opacity covers
            // them.
            if (selected != null && list.getCheckedItemCount() > (checked ? 1 : 0)) {
                ValueAnimator animator;
                if (checked) {
                    animator = ValueAnimator.ofFloat(0, 1);
                } else {
                    animator = ValueAnimator.ofFloat(1, 0);
                }
                // 500 × 0.5 gives 250 ms for the fade in or out.
                animator.setDuration((long) (500L * 0.5f));
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        selected.setAlpha((Float) animation.getAnimatedValue());
                    }
                });
                animator.start();
            }

            // Re-runs onPrepareActionMode so the mode's menu reflects the new checks.
            mode.invalidate();
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            return true;
        }

        /**
         * The title is left as it is when nothing is checked or there is no mode.
         */
        private void updateSubtitle(ActionMode target) {
            if (list.getCheckedItemCount() > 0 && target != null) {
                target.setTitle(CBFont.forActionBar(String.valueOf(list.getCheckedItemCount())));
            }
        }

        /**
         * Maps an adapter position to a visible child. For example, with the first visible
         * position at 10 and 6 children, positions 10 to 15 are on screen, and position 12 is
         * child 2. Positions off screen give null.
         */
        View getViewByPosition(int pos) {
            final int firstListItemPosition = list.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition
                    + list.getChildCount() - 1;

            if (pos < firstListItemPosition || pos > lastListItemPosition) {
                return null;
            } else {
                final int childIndex = pos - firstListItemPosition;
                return list.getChildAt(childIndex);
            }
        }
    }

    /**
     * Sets every row to the same check state. In this choice mode, checking a row starts the
     * action mode if none is active, and clearing the last check ends it.
     */
    private void selectDeselect(boolean selectDeselect) {
        for (int i = 0; i < contacts.size(); i++) {
            list.setItemChecked(i, selectDeselect);
        }
    }

    /**
     * Builds the normal action bar menu with a search view up to 340 dp wide. It runs again after
     * invalidateOptionsMenu once the summary has loaded.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.backup_list_menu, menu);
        _menu = menu;
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(CBFont.getMuseo500Font(R.string.search));
        searchView.setMaxWidth(CBUtil.convertDpToPixels(340, BackupContactListActivity.this));
        int searchButtonResId = searchView.getContext().getResources().getIdentifier(
                "android:id/search_button", null, null);
        ImageView searchButton = (ImageView) searchView.findViewById(searchButtonResId);
        searchButton.setImageResource(R.drawable.ic_action_search);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            setSearchTextColor(searchView);
        }
        // Search is hidden while there are no contacts, and select all is shown only inside the
        // action mode.
        _menu.findItem(R.id.search).setVisible(contacts.size() != 0);
        _menu.findItem(R.id.selectAll).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends the summary entries that match query to contacts, sorts the whole list and sets a
     * new adapter, dropping any earlier adapter. Fast scroll is turned on each time.
     */
    private void setupContacts(final String query) {
        list.setFastScrollEnabled(true);
        list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        list.setFastScrollAlwaysVisible(true);
        if (summaryBeans != null) {
            for (CBBackupSummaryBean.Index index : summaryBeans) {
                Contact contact = new Contact();
                contact.firstName = index.givenName;
                contact.lastName = index.familyName;
                // Stored here, but getView works the initials out again from the trimmed names.
                contact.initials = (!CBUtil.isEmpty(contact.firstName) ?
                        contact.firstName.substring(0, 1).toUpperCase() : "") +
                        (!CBUtil.isEmpty(contact.lastName) ?
                                contact.lastName.substring(0, 1).toUpperCase() : "");
                contact.cb_id = index.identifier;
                contact.photoThumb = index.imageFileName;
                contact.sortName = (!CBUtil.isEmpty(contact.lastName) ? contact.lastName.toLowerCase() : "") +
                        (!CBUtil.isEmpty(contact.firstName) ? contact.firstName.toLowerCase() : "");
                contact.organization = index.company;
                contact.jsonFileName = index.jsonFileName;
                contact.summaryBean = index;
                // The query is lowercased with spaces removed and matched against the name written
                // last-then-first or first-then-last. An empty or null query keeps every contact.
                String normalizedQuery = query == null ? "" : query.toLowerCase().replace(" ", "");
                String firstLastName = (!CBUtil.isEmpty(contact.firstName) ? contact.firstName.toLowerCase() : "") +
                        (!CBUtil.isEmpty(contact.lastName) ? contact.lastName.toLowerCase() : "");
                // For example, "John S" becomes "johns", which matches firstLastName "johnsmith".
                // "smith j" becomes "smithj", which matches sortName "smithjohn".
                if ((!CBUtil.isEmpty(normalizedQuery) && (contact.sortName.replace(" ", "").contains(normalizedQuery) ||
                        firstLastName.replace(" ", "").contains(normalizedQuery))) ||
                        CBUtil.isEmpty(normalizedQuery)) {
                    contacts.add(contact);
                }
            }
        }
        Collections.sort(contacts);
        ContactsAdapter contactsAdapter = new ContactsAdapter(this, contacts);
        list.setAdapter(contactsAdapter);
    }

    /**
     * Formats as month/day/year in the default time zone. A new formatter is made on each call.
     */
    private String dateChanger(long date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        return simpleDateFormat.format(new Date(date));
    }

    /**
     * Restyles the search field on older platforms by looking up the platform's internal view ids
     * by name.
     */
    private void setSearchTextColor(SearchView searchView) {
        LinearLayout linearLayout1 = (LinearLayout) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null));
        linearLayout1.setBackgroundResource(R.drawable.widget_white_edit_text_holo_dark);
        EditText searchEditText = (EditText) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        searchEditText.setTextColor(getResources().getColor(R.color.colorWhite));
        searchEditText.setHintTextColor(Color.parseColor("#60FFFFFF"));
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * A submit runs the same filter as typing, then clears focus from the search view. Returning
     * false lets the search view carry out its default submit handling.
     */
    @Override
    public boolean onQueryTextSubmit(final String query) {
        onQueryTextChange(query);
        searchView.clearFocus();
        return false;
    }

    /**
     * Each change clears the list and scans summaryBeans again with the new text.
     */
    @Override
    public boolean onQueryTextChange(final String newText) {
        contacts.clear();
        setupContacts(newText);
        return true;
    }

    /**
     * create=true shows a progress dialog only when none is held, with loading choosing "loading"
     * or "restoring" text. create=false dismisses the held dialog and forgets it.
     */
    private void showDialog(boolean create, boolean loading) {
        if (create && progressDialog == null) {
            progressDialog = ProgressDialog.show(BackupContactListActivity.this, "",
                CBFont.getMuseo300Font(loading ? R.string.loading : R.string.restoring_contacts), false, false);
        } else if (!create && progressDialog != null && progressDialog.isShowing()) {
            // While the activity is finishing, the dismiss is skipped and progressDialog keeps its
            // value.
            if (!BackupContactListActivity.this.isFinishing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Loads the backup summary on a worker thread. The backupDir field holds the value passed in,
     * which onCreate takes from the outer field.
     */
    private class readSummaryFromFileTask extends AsyncTask<Void, Integer, Boolean> {
        String backupDir;

        readSummaryFromFileTask(String backupDir) {
            super();
            this.backupDir = backupDir;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            CBBackupManager.SummaryDetails summary = CBBackupManager.getInstance().
                    readContactsSummary(backupDir);
            // Written on the worker thread and read by onPostExecute on the main thread after
            // doInBackground returns.
            summaryBeans = summary.getSummary();
            return Boolean.TRUE;
        }
    }

    /**
     * Restores each contact into its own accounts, then reports the count, clears the checks and
     * requests a sync.
     */
    private class restoreContactsPreProcessTask extends AsyncTask<Void, Integer, Void> {
        private final Map<CBBackupContactBean, String> contactsToRestore;
        private final boolean deleteContacts;

        private restoreContactsPreProcessTask(Map<CBBackupContactBean, String> contactsToRestore, boolean deleteContacts) {
            this.contactsToRestore = contactsToRestore;
            this.deleteContacts = deleteContacts;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(true, false);
        }

        @SuppressWarnings("WrongThread")
        @Override
        protected Void doInBackground(final Void... params) {
            JSONObject restoreProperties = new JSONObject();
            try {
                restoreProperties.put("count", contactsToRestore.size());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CBAnalytics.getInstance().addMixpanelWithParam("backup restore started", restoreProperties);
            // Entries with a null bean or a null photo value are skipped. A "" photo value is
            // passed through as the photo name.
            for (Map.Entry<CBBackupContactBean, String> contactBeanStringEntry : contactsToRestore.entrySet()) {
                if (contactBeanStringEntry.getKey() != null && contactBeanStringEntry.getValue() != null) {
                    restoreContacts(contactBeanStringEntry.getKey(), contactBeanStringEntry.getValue(), deleteContacts, contactBeanStringEntry.getKey().accountSources);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            showDialog(false, false);
            // The count shown and logged is the size of the map.
            String restoredMessage = String.format(getString(R.string.contacts_restored),
                    contactsToRestore.size());
            Toast.makeText(getApplicationContext(), CBFont.getMuseo300Font(restoredMessage),
                    Toast.LENGTH_LONG).show();
            // Clearing every check also ends any active action mode.
            selectDeselect(false);
            JSONObject restoreProperties = new JSONObject();
            try {
                restoreProperties.put("state", "success");
                restoreProperties.put("count", contactsToRestore.size());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CBAnalytics.getInstance().addMixpanelWithParam("backup restore completed", restoreProperties);
            if (CBPreferences.isLogBackupRequest()) {
                CBBackupLog.logMessage("Backup Restore Completed\nState: Success\nCount: " +
                        contactsToRestore.size());
            }
            CBSyncUtils.requestSync();
        }
    }


    /**
     * Restores contacts after an account was picked in the picker: each contact whose primary
     * account exists on the device keeps its own sources, and the rest use the picked account.
     */
    private class restoreContactsWithNewAccountTask extends AsyncTask<Void, Integer, Void> {
        private final Map<CBBackupContactBean, String> contactsToRestore;
        private final boolean deleteContacts;
        private final TreeMap<String, String> accounts;
        private final ArrayList<CBBackupContactBean.CBAccountSourceBean> accountSources;

        private restoreContactsWithNewAccountTask(final Map<CBBackupContactBean, String> contactsToRestore,
                                                  final boolean deleteContacts, final TreeMap<String, String> accounts,
                                                  final ArrayList<CBBackupContactBean.CBAccountSourceBean> accountSources) {
            this.contactsToRestore = contactsToRestore;
            this.deleteContacts = deleteContacts;
            this.accounts = accounts;
            this.accountSources = accountSources;
            
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {

            for (Map.Entry<CBBackupContactBean, String> contactBeanStringEntry : contactsToRestore.entrySet()) {
                if (contactBeanStringEntry.getKey() == null) {
                    continue;
                }

                // The primary account is the only source's name. With several sources, it is the
                // first source's name unless that source is the app's own type, in which case the
                // second is used. With no sources it is "". For example, sources [com.fenratix,
                // "Work"] give "Work". "" matches the local-contacts key on non-Samsung devices.
                String primaryAccountName = contactBeanStringEntry.getKey().accountSources.size() == 1 ?
                        contactBeanStringEntry.getKey().accountSources.get(0).name :
                        contactBeanStringEntry.getKey().accountSources.size() > 1 ? (!contactBeanStringEntry.getKey().accountSources.get(0).type.equals("com.fenratix") ?
                                contactBeanStringEntry.getKey().accountSources.get(0).name : contactBeanStringEntry.getKey().accountSources.get(1).name) : "";
                // For example, a contact whose only source is named "Work" on a device with no
                // "Work" account goes into the picked account. One whose source "Home" exists
                // stays with its own sources.
                if (accounts.containsKey(primaryAccountName)) {
                    restoreContacts(contactBeanStringEntry.getKey(), contactBeanStringEntry.getValue(), deleteContacts, contactBeanStringEntry.getKey().accountSources);
                } else {
                    restoreContacts(contactBeanStringEntry.getKey(), contactBeanStringEntry.getValue(), deleteContacts, accountSources);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // Closes the progress dialog opened by onPreExecute, then reports the same way as
            // restoreContactsPreProcessTask.
            showDialog(false, false);
            String restoredMessage = String.format(getString(R.string.contacts_restored),
                    contactsToRestore.size());
            Toast.makeText(getApplicationContext(), CBFont.getMuseo300Font(restoredMessage),
                    Toast.LENGTH_LONG).show();

            selectDeselect(false);
            JSONObject restoreProperties = new JSONObject();
            try {
                restoreProperties.put("state", "success");
                restoreProperties.put("count", contactsToRestore.size());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CBAnalytics.getInstance().addMixpanelWithParam("backup restore completed", restoreProperties);
            if (CBPreferences.isLogBackupRequest()) {
                CBBackupLog.logMessage("Backup Restore Completed\nState: Success\nCount: " + contactsToRestore.size());
            }
            CBSyncUtils.requestSync();
        }
    }

    /**
     * Rows are the TreeMap entries in name order, so the "" local key comes first when present.
     * selectedPosition holds the single chosen row, or -1 for none.
     */
    private class MyAdapter extends BaseAdapter {
        private final ArrayList accountList = new ArrayList();
        private int selectedPosition = -1;

        MyAdapter(final TreeMap<String, String> accounts) {
            accountList.addAll(accounts.entrySet());
        }

        @Override
        public int getCount() {
            return accountList.size();
        }

        @SuppressWarnings("unchecked")
        @Override
        public Map.Entry<String, String> getItem(final int position) {
            return (Map.Entry<String, String>) accountList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            ViewHolder holder;
            View row = convertView;
            final LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            if (row == null) {
                row = inflater.inflate(R.layout.row_default_account, parent, false);
                final ViewHolder viewHolder = new ViewHolder(row);
                row.setTag(viewHolder);
                holder = viewHolder;
            } else {
                holder = (ViewHolder) row.getTag();
            }

            holder.checkBox.setTag(position);
            holder.checkBox.setChecked(position == selectedPosition);
            // Empty names and the vnd.sec.contact.phone key are both shown as "Local Contacts".
            holder.checkBox.setText(CBFont.getMuseo500Font(!CBUtil.isEmpty(getItem(position).getKey()) && !getItem(position).getKey().equals("vnd.sec.contact.phone") ?
                    getItem(position).getKey() : "Local Contacts"));
            holder.checkBox.setOnClickListener(onStateChangedListener(holder.checkBox, position));
            // This listener replaces the one set just above, so this is the one that runs on a
            // click. Checking a row records its type and name. Unchecking clears the highlight
            // and the recorded type and name.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isChecked reads the state set from selectedPosition when the row was bound.
                    // An unchecked row becomes the pick, and a checked row clears the pick.
                    if (!holder.checkBox.isChecked()) {
                        selectedPosition = position;
                        sourceAccountType = getItem(position).getValue();
                        sourceAccountName = getItem(position).getKey();
                    } else {
                        selectedPosition = -1;
                        sourceAccountType = null;
                        sourceAccountName = null;
                    }
                    // Rebinds all rows so that only the row at selectedPosition shows as checked.
                    notifyDataSetChanged();

                }
            });
            return row;
        }

        /**
         * Sets the same single-row selection but leaves the picked account fields untouched.
         */
        private View.OnClickListener onStateChangedListener(CheckedTextView checkBox,
                                                            int position) {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!checkBox.isChecked()) {
                        selectedPosition = position;
                    } else {
                        selectedPosition = -1;
                    }
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Holds the row's CheckedTextView, which is stored as the row's tag so recycled rows skip
         * the lookup.
         */
        private class ViewHolder {
            private final CheckedTextView checkBox;

            public ViewHolder(final View convertView) {
                checkBox = (CheckedTextView) convertView.findViewById(R.id.title);
            }
        }
    }
}
