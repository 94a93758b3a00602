/*
 * Drives the screen that turns contact sync on or off and picks the default contacts account that
 * sync writes to. A switch preference and a hand-built layout share a set of view fields: the
 * switch shows or hides a three-step progress panel, and a button opens a single-choice list of
 * device accounts. Choosing a new account runs a chain across the main thread and worker threads:
 * save the choice, back up the address book on a worker thread, add the sync account and request a
 * sync. A content observer on the provider's URI then marks the last step done and updates the
 * last-sync summary. The choice is also mirrored into a separate multi-process preferences file
 * through a handler.
 */
package com.fenratix.circleback.fragment;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.R;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.core.CBBackupManager;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.sync.CBContentProvider;
import com.fenratix.circleback.sync.CBSyncUtils;
import com.fenratix.circleback.util.CBBackup;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.fenratix.circleback.widgets.CBSyncFinishedDialog;
import com.fenratix.circleback.widgets.CBSyncProgressCircle;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;

/**
 * Handles contact sync settings.
 */
public class SettingsSyncPreferencesFragment extends PreferenceFragment {
    /**
     * True when sync was asked for, either through the "SYNC_CHECKED" argument or by turning the
     * switch on, even before an account is chosen; it keeps the sync panel visible in onCreateView
     * while the stored setting is still off.
     */
    public boolean syncChecked = false;
    /**
     * Set to true once an account is chosen and the backup-and-sync chain starts, and back to
     * false when the content observer sees the sync finish.
     */
    public boolean isSyncActive = false;
    /**
     * Looked up in onCreate after the preference XML is loaded, so it is null until then.
     */
    SwitchPreference sync_address_book;
    private TextView defaultAccountTitle, defaultAccountSummary, syncTitle, syncDescription;
    private TextView syncStepOne, syncStepTwo, syncStepThree;
    private RelativeLayout syncProcess, defaultAccountDetails;
    private CBSyncProgressCircle syncProgressOne, syncProgressTwo, syncProgressThree;
    private View viewProgressOne, viewProgressTwo, syncDoneOne, syncDoneTwo, syncDoneThree;
    private Button selectAccount;
    /**
     * Kept so the content observer can dismiss the "sync active" dialog when the sync finishes;
     * stays null until showSyncActiveDialog runs.
     */
    private android.app.AlertDialog syncActiveDialog;
    /**
     * Created in onCreate with the application context; onCreateView and the dialogs send account
     * type and name to it.
     */
    private SavePrefHandler savePrefHandler;

    private ImageView defaultAccountIcon;
    /**
     * Request code passed with the WRITE_CONTACTS request; the result is delivered to the host
     * activity's permission callback.
     */
    private static final int CONTACTS_PERMISSION_CONSTANT = 100;

    /**
     * Account type mapped to account names, so several accounts of one type sit under one key.
     * values() feeds the dialog rows and entries() is walked on selection; both iterate in the
     * same order, which is what ties a row position back to its type.
     */
    private final Multimap<String, String> accounts = ArrayListMultimap.create();
    /**
     * Registered only when an account is chosen and removed in onChange or onDestroy, so it
     * reports only the sync that the choice started.
     */
    private ContentObserver mObserver;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings_sync, container, false);

        if (view != null) {
            final ListView listView = view.findViewById(android.R.id.list);
            // 16 dp of padding is converted to pixels for the current display density and applied
            // to the left and right only.
            listView.setPadding(CBUtil.convertDpToPixels(16, getActivity()), 0, CBUtil.convertDpToPixels(16, getActivity()), 0);
            listView.setFooterDividersEnabled(false);

            // Each of the three steps has a progress circle, a "done" mark and a label; setupUI
            // switches the three groups between idle, active and done.
            syncProgressOne = (CBSyncProgressCircle) view.findViewById(R.id.syncProgressOne);
            syncDoneOne = view.findViewById(R.id.syncDoneOne);
            syncStepOne = (TextView) view.findViewById(R.id.syncStepOne);

            syncProgressTwo = (CBSyncProgressCircle) view.findViewById(R.id.syncProgressTwo);
            syncDoneTwo = view.findViewById(R.id.syncDoneTwo);
            syncStepTwo = (TextView) view.findViewById(R.id.syncStepTwo);

            syncProgressThree = (CBSyncProgressCircle) view.findViewById(R.id.syncProgressThree);
            syncDoneThree = view.findViewById(R.id.syncDoneThree);
            syncStepThree = (TextView) view.findViewById(R.id.syncStepThree);

            syncStepOne.setTypeface(CBFont.TYPEFACE.museoSans500());
            syncStepTwo.setTypeface(CBFont.TYPEFACE.museoSans500());
            syncStepThree.setTypeface(CBFont.TYPEFACE.museoSans500());

            final TextView tvStepOneTitle = (TextView) view.findViewById(R.id.syncStepOneTitle);
            tvStepOneTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
            final TextView tvStepTwoTitle = (TextView) view.findViewById(R.id.syncStepTwoTitle);
            tvStepTwoTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
            final TextView tvStepThreeTitle = (TextView) view.findViewById(R.id.syncStepThreeTitle);
            tvStepThreeTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
            final TextView defaultAccountHeader = view.findViewById(R.id.default_account_header);
            defaultAccountHeader.setTypeface(CBFont.TYPEFACE.museoSans700());

            defaultAccountIcon = (ImageView) view.findViewById(R.id.default_account_icon);

            defaultAccountTitle = (TextView) view.findViewById(R.id.default_account_title);
            defaultAccountTitle.setTypeface(CBFont.TYPEFACE.museoSans300());
            defaultAccountSummary = (TextView) view.findViewById(R.id.default_account_summary);
            defaultAccountSummary.setTypeface(CBFont.TYPEFACE.museoSans300());

            syncTitle = (TextView) view.findViewById(R.id.syncTitle);
            syncDescription = (TextView) view.findViewById(R.id.syncDescription);

            syncProcess = (RelativeLayout) view.findViewById(R.id.syncProcess);
            defaultAccountDetails = (RelativeLayout) view.findViewById(R.id.default_account_details);

            viewProgressOne = view.findViewById(R.id.viewProgressOne);
            viewProgressTwo = view.findViewById(R.id.viewProgressTwo);

            selectAccount = (Button) view.findViewById(R.id.select_default_account);

            selectAccount.setText(CBFont.getMuseo300Font(R.string.select_default_account));
            selectAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is rebuilt from AccountManager on every click, so accounts added
                    // since the last click appear and removed ones drop out.
                    final AccountManager accountManager = AccountManager.get(CBApplication.context());
                    final Account[] allAccounts = accountManager.getAccounts();
                    accounts.clear();
                    for (Account el : allAccounts) {
                        // Accounts of these two types are left out of the choice list; every other
                        // device account is offered under its type.
                        if (!el.type.equals("com.fenratix") && !el.type.equals("com.salesforce.login")) {
                            accounts.put(el.type, el.name);
                        }
                    }
                    // The empty type/name pair is the row MyAdapter shows as "Local Contacts";
                    // choosing it saves empty strings as the default.
                    accounts.put("", "");

                    if (accounts.size() != 0) {
                        showAccountsList(accounts.values());
                    } else {
                        Toast.makeText(getActivity(), CBFont.getMuseo300Font(R.string.no_default_account), Toast.LENGTH_LONG).show();
                    }

                }
            });
        }

        // A saved default account means setup has finished before, so the account card is shown,
        // the step panel is hidden and step three is marked done. Otherwise the panel starts at
        // step one.
        if (CBPreferences.getDefaultAccountName() != null) {
            setupDefaultAccountUI();
            syncProcess.setVisibility(View.GONE);
            setupUI(4);
        } else {
            setupUI(1);
        }

        // If sync is off and was not asked for by argument, the panel, the account card and the
        // button are all hidden, overriding the state set just above.
        if (!CBPreferences.isSyncEnabled() && !syncChecked) {
            syncProcess.setVisibility(View.GONE);
            defaultAccountDetails.setVisibility(View.GONE);
            selectAccount.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any findPreference call, since the preferences it looks up only exist
        // once this XML is loaded.
        addPreferencesFromResource(R.xml.sync_preference);

        Preference sync_preferences = SettingsSyncPreferencesFragment.this.findPreference("sync_preferences");
        sync_preferences.setTitle(CBFont.getMuseo700Font(R.string.general));

        // Uses the application context rather than the activity, so the handler's weak reference
        // points at an object that outlives this screen.
        savePrefHandler = new SavePrefHandler(CBApplication.context());

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            syncChecked = bundle.getBoolean("SYNC_CHECKED");
        }

        // Requesting the permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CONTACTS}, CONTACTS_PERMISSION_CONSTANT);
            }
        }

        sync_address_book = (SwitchPreference) findPreference("sync_address_book");
        sync_address_book.setTitle(CBFont.getMuseo300Font(R.string.sync_address_book));
        // The switch shows on when sync is saved as enabled or when the caller passed
        // SYNC_CHECKED, so sync can be pre-selected before it is saved.
        sync_address_book.setChecked(CBPreferences.isSyncEnabled() || syncChecked);

        if (CBPreferences.isSyncEnabled()) {
            // The last sync time is read from a separate multi-process preferences file; an empty
            // value leaves the summary blank instead of showing the label with no date.
            final String syncDate = getActivity().getSharedPreferences(
                    "app_preference_sync", Context.MODE_MULTI_PROCESS)
                    .getString("key_sync_date_time", "");
            sync_address_book.setSummary(syncDate.equals("") ? "" : CBFont.getMuseo300Font(getString(R.string.last_sync) + " " + syncDate));
        } else {
            sync_address_book.setSummary("");
        }

        sync_address_book.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the switch's new Boolean state; parsing its string form turns it
                // into a primitive.
                final boolean isChecked = Boolean.parseBoolean(newValue.toString());
                syncChecked = isChecked;
                if (isChecked) {
                    syncProcess.setVisibility(View.VISIBLE);
                    selectAccount.setVisibility(View.VISIBLE);
                    selectAccount.setEnabled(true);
                    selectAccount.setText(CBFont.getMuseo300Font(R.string.select_default_account));
                    setupUI(1);
                } else {
                    // Turning sync off asks for confirmation only when a default account is saved;
                    // with none saved it is switched off right away and the sync account is
                    // removed.
                    if (CBPreferences.getDefaultAccountName() != null) {
                        disableSyncDialog();
                    } else {
                        syncProcess.setVisibility(View.GONE);
                        defaultAccountDetails.setVisibility(View.GONE);
                        selectAccount.setVisibility(View.GONE);
                        CBPreferences.saveSyncEnabled(false);
                        sync_address_book.setSummary("");
                        CBAccountManager.removeSyncAccount(getActivity().getApplicationContext());
                    }
                }
                // Returning true accepts the change, so the switch is already off while the
                // confirmation dialog is open; the dialog's Cancel sets it back on.
                return true;
            }
        });

        // The handler on the main looper makes onChange run on the UI thread, which is required
        // because it updates views and shows a dialog.
        mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(final boolean selfChange) {
                // The third circle is filled in full here; startSync only moves it to 0.45 before
                // the sync request is made.
                syncProgressThree.setProgressColor(R.color.colorPrimary);
                syncProgressThree.setProgress(1.00f);
                setupUI(4);

                CBSyncFinishedDialog.show(getActivity());

                // The observer removes itself after the first change, so later changes under the
                // URI don't show the finished dialog again.
                getActivity().getContentResolver().unregisterContentObserver(mObserver);

                if (syncActiveDialog != null) {
                    syncActiveDialog.dismiss();
                }

                isSyncActive = false;

                // syncFinish is reached through a message from a new thread, so its delayed update
                // runs as a separate message after this callback has returned.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        syncFinish.sendEmptyMessage(0);
                    }
                }).start();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the observer in case the screen closes before a sync finishes and onChange has
        // run.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    // Dialog - Turn off Circleback contact sync
    private void disableSyncDialog() {

        // One listener serves both buttons, telling them apart by the which code.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        syncProcess.setVisibility(View.GONE);
                        defaultAccountDetails.setVisibility(View.GONE);
                        selectAccount.setVisibility(View.GONE);
                        sync_address_book.setChecked(false);
                        sync_address_book.setSummary("");

                        CBPreferences.saveSyncEnabled(false);
                        // The in-app default account is cleared to null, which makes onCreateView
                        // start at step one on the next visit.
                        CBPreferences.saveDefaultAccountType(null);
                        CBPreferences.saveDefaultAccountName(null);

                        // The multi-process file gets empty strings rather than null for type and
                        // name, written through SavePrefHandler.
                        Message saveMsg = savePrefHandler.obtainMessage();
                        Bundle dataBundle = new Bundle();
                        dataBundle.putString("AccountType", "");
                        dataBundle.putString("AccountName", "");
                        saveMsg.setData(dataBundle);
                        savePrefHandler.sendMessage(saveMsg);

                        CBAccountManager.removeSyncAccount(getActivity().getApplicationContext());
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel turns the switch back on, because the change listener already
                        // accepted the switch-off.
                        sync_address_book.setChecked(true);
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(CBFont.getMuseo300Font(R.string.disable_sync_msg))
                .setTitle(CBFont.getMuseo700Font(R.string.disable_sync))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.disable_sync), dialogClickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), dialogClickListener).setCancelable(false).show();
    }

    // Dialog - Change the default contact account alert
    public void defaultAccountDialog() {

        // Confirming here turns sync off and closes the host activity, but it does not clear the
        // saved default account.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        syncProcess.setVisibility(View.GONE);
                        defaultAccountDetails.setVisibility(View.GONE);
                        selectAccount.setVisibility(View.GONE);
                        sync_address_book.setChecked(false);
                        sync_address_book.setSummary("");

                        CBPreferences.saveSyncEnabled(false);
                        getActivity().finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        sync_address_book.setChecked(true);
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog can't be dismissed by back or an outside tap, so one of its two buttons
        // always decides the switch state.
        builder.setMessage(CBFont.getMuseo300Font(R.string.default_account_dialog_msg))
                .setTitle(CBFont.getMuseo700Font(R.string.default_account_one_line))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.exit_default_account), dialogClickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), dialogClickListener).setCancelable(false).show();
    }

    // Dialog - Sync progress
    public void showSyncActiveDialog() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        syncActiveDialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The shown dialog is stored so the content observer can close it when sync finishes; its
        // OK button closes it too.
        syncActiveDialog = builder.setMessage(CBFont.getMuseo300Font(R.string.sync_active_msg))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.ok), dialogClickListener).setCancelable(false).show();
    }

    /**
     * Receives progress as a whole percentage under "response" and shows it on the second circle;
     * for example 50 becomes 50 / 100 = 0.5, half the ring.
     */
    Handler backupProgressUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final int response = msg.getData().getInt("response");
            syncProgressTwo.setProgressColor(R.color.colorBabyBlue);
            syncProgressTwo.setProgress((float) response / 100);
            // Only a value of exactly 100 moves the screen to step three and starts the sync;
            // backupDone always sends 100, so both backup success and failure lead on to sync.
            if (response == 100) {
                syncProgressTwo.setProgressColor(R.color.colorPrimary);
                setupUI(3);
                backupHandler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * what 0 starts the backup and what 1 starts the sync; the two are sent in that order by the
     * account choice and by backupProgressUI.
     */
    Handler backupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Start backup
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startBackup();
                    }
                }).start();
            }
            if (msg.what == 1) { // Start sync
                startSync();
            }
        }
    };

    /**
     * After a 1.5 second pause, hides the step panel, shows the last sync time in the switch
     * summary and lets the user pick an account again.
     */
    Handler syncFinish = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                try {
                    // The pause runs on the handler's own thread, so the finished state stays on
                    // screen for that time before the panel is hidden.
                    Thread.sleep(1500);
                    syncProcess.setVisibility(View.GONE);

                    final SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                            "app_preference_sync",
                            Context.MODE_MULTI_PROCESS);
                    final String syncDate = sharedPreferences.getString(
                            "key_sync_date_time", "");

                    sync_address_book.setSummary(syncDate.equals("") ? "" : CBFont.getMuseo300Font(getString(R.string.last_sync) + " " + syncDate));
                    selectAccount.setEnabled(true);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The initial backup of the address book before the first sync. Its end, either way, reports
     * 100 to backupProgressUI, which goes on to the sync.
     */
    private void startBackup() {
        // The listener saves a successful backup and records that the initial backup was made;
        // both outcomes end in backupDone so the flow never stops at this step.
        CBBackupManager.getInstance().backup(new CBBackupManager.BackupListener() {
            @Override
            public void onComplete(CBBackup.Backup backup) {
                // The backup is tagged with the logged-in user before it is stored.
                backup.userEmail = CBPreferences.getLoginUser();
                CBDataManager.INSTANCE.saveBackup(backup);
                CBPreferences.saveInitialBackup(true);
                backupDone();
            }

            @Override
            public void onFailed() {
                backupDone();
            }
        }, false);
    }

    /**
     * Can be called from the backup's worker thread; the message hands the 100% result to
     * backupProgressUI on its handler thread.
     */
    private void backupDone() {
        Message msg = backupProgressUI.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("response", 100);
        msg.setData(data);
        backupProgressUI.sendMessage(msg);
    }

    /**
     * Runs on backupHandler's thread after the backup. Saving sync as enabled here is what
     * onCreateView checks to keep the panel visible later.
     */
    private void startSync() {
        CBPreferences.saveSyncEnabled(true);
        //Perform Sync
        syncProgressThree.setProgressColor(R.color.colorBabyBlue);
        // The 0.25 and 0.45 steps only mark progress through this method; the third circle is
        // filled to 1.0 by the content observer when the sync finishes.
        syncProgressThree.setProgress(0.25f);

        CBAccountManager.addSyncAccount(CBApplication.context());
        syncProgressThree.setProgress(0.45f);

        // The end of the sync is not reported here; it is seen as a change on the provider URI the
        // observer watches.
        CBSyncUtils.requestSync();

    }

    /**
     * Sets the three-step panel to a given step; each case sets every circle, label, "done" mark
     * and connector it needs, so the steps can be applied in any order except step four.
     */
    private void setupUI(int step) {
        try {
            switch (step) {
                // Step one: the first circle is active and the other two, plus both connectors,
                // show the idle color; no step is marked done.
                case 1:
                    syncProgressOne.setColor(R.color.colorWhite);
                    syncProgressOne.setStrokeColor(R.color.colorPrimary);
                    syncProgressOne.setProgressColor(R.color.colorWhite);
                    syncStepOne.setVisibility(View.VISIBLE);
                    syncStepOne.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));

                    syncProgressTwo.setColor(R.color.colorIsabelline);
                    syncProgressTwo.setStrokeColor(R.color.colorIsabelline);
                    syncProgressTwo.setProgressColor(R.color.colorIsabelline);
                    syncStepTwo.setVisibility(View.VISIBLE);
                    syncStepTwo.setTextColor(getActivity().getResources().getColor(R.color.colorWhite));

                    syncProgressThree.setColor(R.color.colorIsabelline);
                    syncProgressThree.setStrokeColor(R.color.colorIsabelline);
                    syncProgressThree.setProgressColor(R.color.colorIsabelline);
                    syncStepThree.setVisibility(View.VISIBLE);
                    syncStepThree.setTextColor(getActivity().getResources().getColor(R.color.colorWhite));

                    syncDoneOne.setVisibility(View.GONE);
                    syncDoneTwo.setVisibility(View.GONE);
                    syncDoneThree.setVisibility(View.GONE);

                    viewProgressOne.setBackgroundColor(getResources().getColor(R.color.colorIsabelline));
                    viewProgressTwo.setBackgroundColor(getResources().getColor(R.color.colorIsabelline));

                    // The title is the sync_step format string filled with the step number, so
                    // step one passes 1.
                    syncTitle.setText(CBFont.getMuseo300Font(String.format(getString(R.string.sync_step), step)));
                    syncDescription.setText(CBFont.getMuseo500Font(R.string.sync_step_one));
                    break;

                // Step two: the first circle is filled with its done mark and first connector
                // shown, and the second circle becomes the active one.
                case 2:
                    syncProgressOne.setColor(R.color.colorPrimary);
                    syncProgressOne.setStrokeColor(R.color.colorPrimary);
                    syncStepOne.setVisibility(View.GONE);

                    syncProgressTwo.setColor(R.color.colorWhite);
                    syncProgressTwo.setStrokeColor(R.color.colorPrimary);
                    syncProgressTwo.setProgressColor(R.color.colorWhite);
                    syncStepTwo.setVisibility(View.VISIBLE);
                    syncStepTwo.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));

                    syncProgressThree.setColor(R.color.colorIsabelline);
                    syncProgressThree.setStrokeColor(R.color.colorIsabelline);
                    syncProgressThree.setProgressColor(R.color.colorIsabelline);
                    syncStepThree.setVisibility(View.VISIBLE);
                    syncStepThree.setTextColor(getActivity().getResources().getColor(R.color.colorWhite));

                    syncDoneOne.setVisibility(View.VISIBLE);
                    syncDoneTwo.setVisibility(View.GONE);
                    syncDoneThree.setVisibility(View.GONE);

                    viewProgressOne.setBackgroundColor(getResources().getColor(R.color.colorBabyBlue));
                    viewProgressTwo.setBackgroundColor(getResources().getColor(R.color.colorIsabelline));

                    syncTitle.setText(CBFont.getMuseo300Font(String.format(getString(R.string.sync_step), step)));
                    syncDescription.setText(CBFont.getMuseo500Font(R.string.sync_step_two));
                    break;

                // Step three: the first two steps are shown done with both connectors colored, and
                // the third circle becomes active.
                case 3:
                    syncProgressOne.setColor(R.color.colorPrimary);
                    syncProgressOne.setStrokeColor(R.color.colorPrimary);
                    syncStepOne.setVisibility(View.GONE);

                    syncProgressTwo.setColor(R.color.colorPrimary);
                    syncProgressTwo.setStrokeColor(R.color.colorPrimary);
                    syncStepTwo.setVisibility(View.GONE);

                    syncProgressThree.setColor(R.color.colorWhite);
                    syncProgressThree.setStrokeColor(R.color.colorPrimary);
                    syncStepThree.setTextColor(getResources().getColor(R.color.colorPrimary));

                    syncDoneOne.setVisibility(View.VISIBLE);
                    syncDoneTwo.setVisibility(View.VISIBLE);
                    syncDoneThree.setVisibility(View.GONE);

                    viewProgressOne.setBackgroundColor(getResources().getColor(R.color.colorBabyBlue));
                    viewProgressTwo.setBackgroundColor(getResources().getColor(R.color.colorBabyBlue));

                    syncTitle.setText(CBFont.getMuseo300Font(String.format(getString(R.string.sync_step), step)));
                    syncDescription.setText(CBFont.getMuseo500Font(R.string.sync_step_three));
                    break;

                // Step four only hides the third label and shows its done mark, leaving the
                // earlier steps as they were, so it expects step three or a hidden panel before
                // it.
                case 4:
                    syncStepThree.setVisibility(View.GONE);
                    syncDoneThree.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the saved default account in the card and relabels the button to "change"; the icon
     * appears only for one account type.
     */
    private void setupDefaultAccountUI() {
        String defaultAccount = CBPreferences.getDefaultAccountName();

        defaultAccountDetails.setVisibility(View.VISIBLE);
        selectAccount.setText(CBFont.getMuseo300Font(R.string.change_default_account));

        // A name with "@" is split at its first "@": the part before becomes the title and the
        // rest, starting with "@", becomes the summary.
        if (defaultAccount != null && defaultAccount.contains("@")) {
            String name = CBUtil.isEmpty(defaultAccount) ? "" : defaultAccount.substring(0, defaultAccount.indexOf("@"));
            String email = CBUtil.isEmpty(defaultAccount) ? "" : defaultAccount.substring(defaultAccount.indexOf("@"));

            defaultAccountTitle.setText(name);
            defaultAccountSummary.setVisibility(View.VISIBLE);
            defaultAccountSummary.setText(email);
        } else {
            // A null or empty saved name is shown as "Local Contacts" with no summary.
            String name = CBUtil.isEmpty(defaultAccount) ? "Local Contacts" : defaultAccount;
            defaultAccountTitle.setText(name);
            defaultAccountSummary.setVisibility(View.INVISIBLE);
        }

        defaultAccountIcon.setVisibility(View.VISIBLE);

        final String type = CBPreferences.getDefaultAccountType();
        // The icon is shown, with the mail network drawable, only when the saved type is exactly
        // "com.google"; for any other type it is removed from the layout.
        if (!type.equals("com.google")) {
            defaultAccountIcon.setVisibility(View.GONE);
        } else {
            defaultAccountIcon.setImageDrawable(getResources().getDrawable(R.drawable.network_gmail));
        }
    }

    /**
     * Builds the account choice dialog from the given names and, on a choice, starts the
     * backup-and-sync chain.
     */
    private void showAccountsList(final Collection<String> values) {

        // The array holds every name in the multimap's values() order, including the empty
        // local-contacts entry.
        final CharSequence[] accountsToDisplay = values.toArray(new CharSequence[accounts.size()]);
        if (accountsToDisplay.length != 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity().getWindow().getContext());
            // -1 means no row is pre-selected; MyAdapter draws the check mark on the current
            // default instead.
            alert.setSingleChoiceItems(new MyAdapter(accountsToDisplay), -1, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    // The entry at the chosen row's position is checked against the current
                    // default. Choosing the account that is already the default does nothing but
                    // close the dialog.
                    int index = 0;
                    // index counts every entry because its test comes first in the condition, so
                    // only the entry at position which can match. For example, with three entries
                    // and which = 1, only the second entry is checked against the row text and the
                    // current default.
                    for (Map.Entry entry: accounts.entries()) {
                        if (index++ == which && entry.getValue().equals(accountsToDisplay[which]) &&
                                !accountsToDisplay[which].equals(CBPreferences.getDefaultAccountName())) {

                            // Both the in-app preferences and the multi-process file get the
                            // chosen type and name.
                            CBPreferences.saveDefaultAccountType((String) entry.getKey());
                            CBPreferences.saveDefaultAccountName((String) entry.getValue());

                            Message saveMsg = savePrefHandler.obtainMessage();
                            Bundle dataBundle = new Bundle();
                            dataBundle.putString("AccountType", (String) entry.getKey());
                            dataBundle.putString("AccountName", (String) entry.getValue());
                            saveMsg.setData(dataBundle);
                            savePrefHandler.sendMessage(saveMsg);

                            // The observer is registered with descendants before the backup
                            // starts, so a change anywhere under the provider URI during the run
                            // is caught.
                            getActivity().getContentResolver()
                                    .registerContentObserver(CBContentProvider.Companion.getUri(), true, mObserver);
                            setupDefaultAccountUI();
                            syncProcess.setVisibility(View.VISIBLE);
                            // The button stays off until syncFinish turns it back on, so a second
                            // choice can't start another run over this one.
                            selectAccount.setEnabled(false);
                            setupUI(2);
                            // Starts the chain: backup on a worker thread, then step three and the
                            // sync through backupProgressUI.
                            backupHandler.sendEmptyMessage(0);

                            isSyncActive = true;
                        }
                    }
                }
            });
            alert.setTitle(CBFont.getMuseo700Font(R.string.default_account));
            alert.setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Back and outside taps don't close the list; only a row or Cancel does.
            alert.setCancelable(false);
            alert.show();
        }
    }

    /**
     * Shows the account names as checkable rows for the single-choice dialog; positions match the
     * array passed in.
     */
    class MyAdapter extends BaseAdapter {
        CharSequence[] values;

        public MyAdapter(CharSequence accountNames[]) {
            values = accountNames;
        }

        @Override
        public int getCount() {
            return values.length;
        }

        @Override
        public Object getItem(int position) {
            return values[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused as-is and only its text and check state are updated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.row_default_account, parent, false);
            }

            final CheckedTextView title = (CheckedTextView) row.findViewById(R.id.title);
            // The empty name used for the local-contacts entry is shown as "Local Contacts".
            title.setText(CBFont.getMuseo500Font(CBUtil.isEmpty(values[position].toString()) ? "Local Contacts" : values[position].toString()));
            // A row is checked when its name equals the saved default name, so the empty row is
            // checked when local contacts is the default.
            title.setChecked(values[position].toString().equals(CBPreferences.getDefaultAccountName()));

            return row;
        }
    }

    /**
     * A static class with only a weak reference to the context, so queued messages don't keep the
     * fragment in memory.
     */
    static class SavePrefHandler extends Handler {
        private final WeakReference<Context> mContext;

        SavePrefHandler(final Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            final String defaultAccountType = msg.getData().getString("AccountType");
            final String defaultAccountName = msg.getData().getString("AccountName");

            // Type and name go into the "app_preference_default_account" file in two separate
            // edits, each applied in the background.
            mContext.get().getSharedPreferences("app_preference_default_account", Context.MODE_MULTI_PROCESS)
                    .edit()
                    .putString("key_default_account_type", defaultAccountType)
                    .apply();
            mContext.get().getSharedPreferences("app_preference_default_account", Context.MODE_MULTI_PROCESS)
                    .edit()
                    .putString("key_default_account_name", defaultAccountName)
                    .apply();

        }
    }
}
