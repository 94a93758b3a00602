/*
 * Builds the settings screen from preference XML, styles each title with custom fonts, and wires
 * each row to an action: opening another settings activity, showing a dialog, or starting a
 * background task. Two AsyncTasks share the pDialog field. CSVExportTask writes every contact to a
 * CSV file in the app's external files directory through csvExport and then offers that file
 * through a send intent, while ContactSupportTask zips the logs and opens an email chooser with
 * them attached. The refresh action registers broadcastReceiver, runs a contact diagnosis and then
 * broadcasts completion, so the receiver unregisters itself and shows a toast. Logout hands a
 * result to the host activity and finishes it.
 */
package com.fenratix.circleback.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.CBConfig;
import com.fenratix.circleback.R;
import com.fenratix.circleback.SettingsAboutActivity;
import com.fenratix.circleback.SettingsAdvancedActivity;
import com.fenratix.circleback.SettingsBackupActivity;
import com.fenratix.circleback.SettingsChangePasswordActivity;
import com.fenratix.circleback.SettingsDefaultBubbleActivity;
import com.fenratix.circleback.SettingsNotificationPreferencesActivity;
import com.fenratix.circleback.SettingsSortOrderActivity;
import com.fenratix.circleback.SettingsSyncPreferencesActivity;
import com.fenratix.circleback.WebViewActivity;
import com.fenratix.circleback.bean.contact.CBAddressBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBImBean;
import com.fenratix.circleback.bean.contact.CBNoteBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.bean.contact.CBUrlBean;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBBackupLog;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBLog;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBSyncLog;
import com.fenratix.circleback.util.CBUtil;
import com.google.common.collect.MultimapBuilder;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragment {

    /**
     * onActivityResult finds the current instance by this tag and adds the new one under it, so
     * this fragment has to be registered under the same tag for that swap to find anything to
     * remove.
     */
    private final static String TAG = "current_frag";
    /**
     * Request code for the About screen; onActivityResult reacts only to this code.
     */
    private final int RESULT_CODE_ABOUT = 101;
    private final int SEND_FEEDBACK = 1;
    /**
     * Set in onCreateView and later read by addLogout to attach the footer, so it stays null until
     * the view has been inflated.
     */
    private ListView list = null;
    /**
     * Shared by both tasks and the refresh receiver: each task shows it in onPreExecute, and
     * whoever finishes dismisses it and sets it back to null, so a second dismissal is skipped.
     */
    private ProgressDialog pDialog = null;

    /**
     * Inflates the settings layout and keeps android.R.id.list, the ListView that
     * PreferenceFragment fills with its rows, then pads it by 16dp on the left and right,
     * converted to pixels for the device's density.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // When the layout yields no view, list stays null and nothing is padded.
        if (rootView != null) {
            list = (ListView) rootView.findViewById(android.R.id.list);
            list.setPadding(CBUtil.convertDpToPixels(16, getActivity()), 0,
                    CBUtil.convertDpToPixels(16, getActivity()), 0);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * initialize runs here rather than in onCreate because it needs the activity and the list
     * field that onCreateView has already set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initialize();
    }

    /**
     * Loads the preference XML, appends the optional advanced section and the logout footer, then
     * looks up each row by its key to set a styled title and a click handler. findPreference
     * returns null for a key missing from the XML, so every key used here has to exist there. Each
     * handler returns true to mark the click as consumed.
     */
    private void initialize() {
        //set preference activity and title
        addPreferencesFromResource(R.xml.preference);

        // The advanced XML is added after the main XML, so its rows appear below the main ones.
        if (CBPreferences.isAdvanceSettingsEnabled()) {
            addAdvanced();
        }

        // Needs list to be non-null, which holds because onCreateView has run before
        // onActivityCreated.
        addLogout();

        // Reused for two categories. It ends up holding the accounts category, which the single
        // sign-on check further down relies on.
        PreferenceCategory category;

        //set first category title
        Preference gettingStarted = findPreference("getting_started");
        gettingStarted.setTitle(CBFont.getMuseo700Font(R.string.settings_getting_started));

        // Looked up here but given its title and handler further down, next to the review row.
        Preference share = findPreference("shareapp");
        Preference faq = findPreference("faq");
        faq.setTitle(CBFont.getMuseo300Font(R.string.faq));
        faq.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                redirectToFAQ();
                return true;
            }
        });

        Preference contactSupport = findPreference("contact_support");
        contactSupport.setTitle(CBFont.getMuseo300Font(R.string.contact_support));
        contactSupport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showContactSupport();
                return true;
            }
        });

        category = (PreferenceCategory) findPreference("addressbook");
        category.setTitle(CBFont.getMuseo700Font(R.string.address_book));

        Preference csvExport = findPreference("export_to_csv");
        csvExport.setTitle(CBFont.getMuseo300Font(R.string.export_to_csv));
        csvExport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A new task instance is created on each click, since an AsyncTask can run only
                // once.
                new CSVExportTask().execute();
                return true;
            }

        });

        Preference refresh = findPreference("refresh");
        refresh.setTitle(CBFont.getMuseo300Font(R.string.refresh));
        refresh.setSummary(CBFont.getMuseo500Font(R.string.reload_all_contacts));
        refresh.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Without a network the refresh dialog is never shown; only a short toast explains
                // why.
                if (CBUtil.isNetworkAvailable()) {
                    refresh();
                } else {
                    Toast.makeText(getActivity(), "Soft reset is only available over the network", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        Preference backup = findPreference("backup");
        backup.setTitle(CBFont.getMuseo300Font(R.string.backup_restore));
        backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                redirectToBackupPreference();
                return true;
            }
        });

        Preference sync = findPreference("sync");
        sync.setTitle(CBFont.getMuseo300Font(R.string.sync_address_book));
        sync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                redirectToSyncPreference();
                return true;
            }
        });

        // Kept in a field so onResume can rewrite the title after the sort screen closes. A sort
        // order of 0 reads "First Name", and any other value reads "Last Name".
        sort = findPreference("sort");
        sort.setTitle(CBFont.getMuseo300Font(getString(R.string.sort_order) + ": " + (CBPreferences.getContactSortOrder() == 0 ? "First Name" : "Last Name")));
        sort.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                redirectToSortOrder();
                return true;
            }
        });

        String loginUser = CBPreferences.getLoginUser();
        // A login user that CBUtil.isEmpty flags is shown as nothing after the "ACCOUNT: " prefix,
        // rather than as the raw value.
        if (CBUtil.isEmpty(loginUser)) {
            loginUser = "";
        }
        // From here on, category refers to the accounts category, which is the parent that
        // changePassword is removed from below.
        category = (PreferenceCategory) findPreference("accounts");
        category.setTitle(CBFont.getMuseo700Font("ACCOUNT: " + loginUser));

        // Gets no title here; onResume sets it on every resume, which also covers the first
        // display.
        defaultBubble = findPreference("default_bubble");
        defaultBubble.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                redirectToDefaultBubble();
                return true;
            }
        });

        Preference notifications = findPreference("notifications");
        notifications.setTitle(CBFont.getMuseo300Font(R.string.notification_preference));
        notifications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                redirectToNotificationPreference();
                return true;
            }
        });

        final Preference changePassword = findPreference("change_password");
        changePassword.setTitle(CBFont.getMuseo300Font(R.string.change_password));
        changePassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                redirectToChangePassword();
                return true;
            }
        });

        // Users signed in through single sign-on lose the change-password row. This works only
        // while category still points at accounts, so keep this step after the accounts lookup.
        if (CBPreferences.isSignedInWithSSO()) {
            category.removePreference(changePassword);
        }

        Preference cb = findPreference("circleback");
        cb.setTitle(CBFont.getMuseo700Font(R.string.settings_circleback));

        Preference appVersion = findPreference("appVersion");
        // The title reads the app_version string, a dash, then the version that CBUtil.getVersion
        // returns.
        appVersion.setTitle(CBFont.getMuseo300Font(getString(R.string.app_version) + " - " + CBUtil.getVersion()));

        Preference about = findPreference("about");
        about.setTitle(CBFont.getMuseo300Font(R.string.about_circleback));
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                redirectToAbout();
                return true;
            }
        });
        // Finishes the share row obtained near the top of initialize.
        share.setTitle(CBFont.getMuseo300Font(R.string.share_the_app));
        share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                share();
                return true;
            }
        });

        Preference review = findPreference("reviewapp");
        review.setTitle(CBFont.getMuseo300Font(R.string.review_the_app));
        review.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                review();
                return true;
            }
        });
    }

    /**
     * Appends the hidden menu XML and sets up its advanced category and its developer options row,
     * which opens the advanced settings activity.
     */
    private void addAdvanced() {
        //developer
        addPreferencesFromResource(R.xml.preference_hidden_menu);

        Preference caterogy = findPreference("advanced");
        caterogy.setTitle(CBFont.getMuseo700Font(R.string.advanced_caps));

        Preference advOptions = findPreference("advOptions");
        advOptions.setTitle(CBFont.getMuseo300Font(R.string.developer_options));
        advOptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                redirectToAdvaced();
                return true;
            }
        });
    }

    /**
     * Inflates a separate layout holding the logout button and adds it as a list footer, so it
     * sits below every preference row. This depends on list having been set in onCreateView.
     */
    private void addLogout() {
        RelativeLayout buttonLayout = (RelativeLayout) RelativeLayout.inflate(getActivity(), R.layout.button, null);
        Button logoutButton = (Button) buttonLayout.findViewById(R.id.settings_logout);
        logoutButton.setText(CBFont.getMuseo300Font(R.string.logout));
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        list.addFooterView(buttonLayout);
    }

    /**
     * Sends a plain-text share with a subject and a body plus a link, wrapped in a chooser so the
     * user picks the target app each time.
     */
    private void share() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_title));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_body) + " http://www.app-share.example");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
    }

    /**
     * Logs an analytics event with type "review", then opens the store URL from CBConfig. The
     * resolveActivity check avoids starting an intent that no installed app can handle and shows a
     * toast instead.
     */
    private void review() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("type", "review");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CBAnalytics.getInstance().addMixpanelWithParam("Settings Action", properties);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CBConfig.APP_STORE_URL));
        //Verify that the intent will resolve to an activity
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), CBFont.getMuseo300Font(R.string.no_activity_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the FAQ page inside the app's WebViewActivity, which receives the page title and the
     * URL as extras.
     */
    private void redirectToFAQ() {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("title", getString(R.string.faq));
        intent.putExtra("url", "https://support.example/hc/en-us/categories/android-faqs");
        startActivity(intent);
    }

    /**
     * Started for a result so that returning from About reaches onActivityResult, which rebuilds
     * this fragment.
     */
    private void redirectToAbout() {
        Intent intent;
        intent = new Intent(getActivity(), SettingsAboutActivity.class);
        startActivityForResult(intent, RESULT_CODE_ABOUT);
    }

    private void redirectToAdvaced() {
        Intent intent;
        intent = new Intent(getActivity(), SettingsAdvancedActivity.class);
        startActivity(intent);
    }

    private void redirectToNotificationPreference() {
        Intent intent;
        intent = new Intent(getActivity(), SettingsNotificationPreferencesActivity.class);
        startActivity(intent);
    }

    private void redirectToBackupPreference() {
        Intent intent;
        intent = new Intent(getActivity(), SettingsBackupActivity.class);
        startActivity(intent);
    }

    private void redirectToSortOrder() {
        Intent intent = new Intent(getActivity(), SettingsSortOrderActivity.class);
        startActivity(intent);
    }

    private void redirectToSyncPreference() {
        Intent intent;
        intent = new Intent(getActivity(), SettingsSyncPreferencesActivity.class);
        startActivity(intent);
    }

    private void redirectToDefaultBubble() {
        Intent intent = new Intent(getActivity(), SettingsDefaultBubbleActivity.class);
        startActivity(intent);
    }

    private void redirectToChangePassword() {
        Intent intent = new Intent(getActivity(), SettingsChangePasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Asks for confirmation first. On yes, the contact saver status is reset to 0 and the host
     * activity gets RESULT_OK with isLogout set to true, then finishes. On no, nothing changes and
     * the dialog simply closes.
     */
    private void logout() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        CBPreferences.saveContactSaverStatus(0);
                        Intent intent = new Intent();
                        intent.putExtra("isLogout", true);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: //No button clicked
                        break;
                }
            }
        };

        new AlertDialog.Builder(getActivity())
                .setMessage(CBFont.getMuseo300Font(R.string.logout_message))
                .setTitle(CBFont.getMuseo700Font(R.string.logout))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.yes), dialogClickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.no), dialogClickListener)
                .show();
    }

    /**
     * Reset at the start of every csvExport call and set only by its IOException handler.
     * CSVExportTask reads it on the same background thread right after the call returns.
     */
    private boolean csvExportFailed = false;

    /**
     * Writes a header line and then one line per contact to out, and flushes and closes it, so the
     * caller must not use the writer afterwards. An IOException ends the export, is printed and
     * sets csvExportFailed.
     */
    private void csvExport(Writer out) {
        // Without this reset, a failure left over from an earlier export would get the next good
        // file deleted.
        csvExportFailed = false;
        Cursor contacts = null;
        try {
            // Forty-six header columns. Only the last one, Other Country, is written without a
            // trailing comma.
            out.append("Prefix").append(",");
            out.append("First Name").append(",");
            out.append("Middle Name").append(",");
            out.append("Last Name").append(",");
            out.append("Suffix").append(",");
            out.append("Nickname").append(",");
            out.append("Company").append(",");
            out.append("Job Title").append(",");
            out.append("E-mail Address").append(",");
            out.append("E-mail Address 2").append(",");
            out.append("E-mail Address 3").append(",");
            out.append("E-mail Address 4").append(",");
            out.append("Phone").append(",");
            out.append("Phone 2").append(",");
            out.append("Phone 3").append(",");
            out.append("Phone 4").append(",");
            out.append("Notes").append(",");
            out.append("Website").append(",");
            out.append("Website 2").append(",");
            out.append("Website 3").append(",");
            out.append("Website 4").append(",");
            out.append("IM").append(",");
            out.append("IM 2").append(",");
            out.append("IM 3").append(",");
            out.append("IM 4").append(",");
            out.append("Social").append(",");
            out.append("Social 2").append(",");
            out.append("Social 3").append(",");
            out.append("Social 4").append(",");
            out.append("Archived").append(",");
            out.append("Birthday").append(",");
            out.append("Home Street").append(",");
            out.append("Home Zipcode").append(",");
            out.append("Home City").append(",");
            out.append("Home State").append(",");
            out.append("Home Country").append(",");
            out.append("Work Street").append(",");
            out.append("Work Zipcode").append(",");
            out.append("Work City").append(",");
            out.append("Work State").append(",");
            out.append("Work Country").append(",");
            out.append("Other Street").append(",");
            out.append("Other Zipcode").append(",");
            out.append("Other City").append(",");
            out.append("Other State").append(",");
            out.append("Other Country");
            // Each cursor row supplies a local _id, which is mapped to a contact ID and then
            // loaded as a full bean.
            contacts = CBData.getInstance().getAllContacts();
            while (contacts.moveToNext()) {
                // The line break is written before each contact rather than after it, so the
                // header line needs none of its own.
                out.append("\n");
                int contactID = contacts.getInt(contacts.getColumnIndex("_id"));
                String cbid = CBData.getInstance().getContactID(contactID);
                CBContactBean contactBean = CBData.getContact(cbid);
                // A contact that cannot be loaded writes no fields.
                if (contactBean == null) {
                    continue;
                }
                // Prefix column, always empty; only first and last names come from the bean.
                out.append("").append(",");
                out.append(csvString(CBUtil.isEmpty(contactBean.firstName) ? "" : contactBean.firstName)).append(",");
                // Middle Name column, always empty.
                out.append("").append(",");
                out.append(csvString(CBUtil.isEmpty(contactBean.lastName) ? "" : contactBean.lastName)).append(",");
                // Suffix and Nickname columns, both always empty.
                out.append("").append(",");
                out.append("").append(",");
                // Company and Job Title come only from the first job in the list; any other jobs
                // are not exported.
                out.append(contactBean.jobs != null && contactBean.jobs.size() > 0 ? csvString(CBUtil.isEmpty(contactBean.jobs.get(0).organization) ? "" : contactBean.jobs.get(0).organization) : "").append(",");
                out.append(contactBean.jobs != null && contactBean.jobs.size() > 0 ? csvString(CBUtil.isEmpty(contactBean.jobs.get(0).title) ? "" : contactBean.jobs.get(0).title) : "").append(",");
                // Sorted keys with insertion-ordered values: flattening yields personal, then
                // work, then other addresses, each type in its original order. Any other type is
                // dropped. Example: work a, personal b, work c becomes b, a, c.
                com.google.common.collect.Multimap<Integer, String> emails = MultimapBuilder.treeKeys().linkedListValues().build();
                for (CBEmailBean email : contactBean.emails) {
                    int pos = 0;
                    switch (email.type) {
                        case "personal":
                            pos = 1;
                            break;
                        case "work":
                            pos = 2;
                            break;
                        case "other":
                            pos = 3;
                            break;
                    }
                    if (pos > 0) {
                        emails.put(pos, email.value);
                    }
                }
                List<String> emailList = new ArrayList<>();
                for (int key : emails.keySet()) {
                    Collection<String> emailCollection = emails.get(key);
                    for (String v : emailCollection) {
                        emailList.add(v);
                    }
                }
                // Only four email columns exist, so a fifth and later email are left out.
                out.append(emailList.size() > 0 ? (csvString(emailList.get(0))) : "").append(",");
                out.append(emailList.size() > 1 ? (csvString(emailList.get(1))) : "").append(",");
                out.append(emailList.size() > 2 ? (csvString(emailList.get(2))) : "").append(",");
                out.append(emailList.size() > 3 ? (csvString(emailList.get(3))) : "").append(",");
                // Ranked as mobile, work mobile, home, work, other, fax, and any unlisted type is
                // dropped. Example: home h, fax f, mobile m gives m, h, f.
                com.google.common.collect.Multimap<Integer, String> phones = MultimapBuilder.treeKeys().linkedListValues().build();
                for (CBPhoneBean phone : contactBean.phones) {
                    int pos = 0;
                    switch (phone.type) {
                        case "mobile":
                            pos = 1;
                            break;
                        case "work mobile":
                            pos = 2;
                            break;
                        case "home":
                            pos = 3;
                            break;
                        case "work":
                            pos = 4;
                            break;
                        case "other":
                            pos = 5;
                            break;
                        case "fax":
                            pos = 6;
                            break;
                    }
                    if (pos > 0) {
                        phones.put(pos, phone.value);
                    }
                }
                List<String> phonesList = new ArrayList<>();
                for (int key : phones.keySet()) {
                    Collection<String> phoneCollection = phones.get(key);
                    for (String v : phoneCollection) {
                        phonesList.add(v);
                    }
                }
                // As with email, only the first four phones after ranking are written.
                out.append(phonesList.size() > 0 ? (csvString(phonesList.get(0))) : "").append(",");
                out.append(phonesList.size() > 1 ? (csvString(phonesList.get(1))) : "").append(",");
                out.append(phonesList.size() > 2 ? (csvString(phonesList.get(2))) : "").append(",");
                out.append(phonesList.size() > 3 ? (csvString(phonesList.get(3))) : "").append(",");
                // Notes are joined with line breaks. csvString quotes the whole value, so the
                // breaks stay inside one CSV cell.
                String notes = "";
                for (CBNoteBean noteBean : contactBean.notes) {
                    notes += (CBUtil.isEmpty(notes) ? "" : "\n") + noteBean.value;
                }
                out.append(csvString(notes)).append(",");
                // Uses the same personal, work, other ranking as email, and drops any other type.
                com.google.common.collect.Multimap<Integer, String> urls = MultimapBuilder.treeKeys().linkedListValues().build();
                for (CBUrlBean urlBean : contactBean.urls) {
                    int pos = 0;
                    switch (urlBean.type) {
                        case "personal":
                            pos = 1;
                            break;
                        case "work":
                            pos = 2;
                            break;
                        case "other":
                            pos = 3;
                            break;
                    }
                    if (pos > 0) {
                        urls.put(pos, urlBean.value);
                    }
                }
                List<String> urlList = new ArrayList<>();
                for (int key : urls.keySet()) {
                    Collection<String> urlCollection = urls.get(key);
                    for (String v : urlCollection) {
                        urlList.add(v);
                    }
                }
                out.append(urlList.size() > 0 ? (csvString(urlList.get(0))) : "").append(",");
                out.append(urlList.size() > 1 ? (csvString(urlList.get(1))) : "").append(",");
                out.append(urlList.size() > 2 ? (csvString(urlList.get(2))) : "").append(",");
                out.append(urlList.size() > 3 ? (csvString(urlList.get(3))) : "").append(",");
                // Unlike email and URLs, every IM is kept whatever its type. Example: other x,
                // then a second type y, gives y, x.
                com.google.common.collect.Multimap<Integer, String> ims = MultimapBuilder.treeKeys().linkedListValues().build();
                for (CBImBean imBean : contactBean.ims) {
                    // "other" IMs are listed after all remaining types
                    int pos = 1;
                    switch (imBean.type) {
                        case "other":
                            pos = 2;
                            break;
                    }
                    ims.put(pos, imBean.value);
                }
                List<String> imsList = new ArrayList<>();
                for (int key : ims.keySet()) {
                    Collection<String> imCollection = ims.get(key);
                    for (String v : imCollection) {
                        imsList.add(v);
                    }
                }
                out.append(imsList.size() > 0 ? (csvString(imsList.get(0))) : "").append(",");
                out.append(imsList.size() > 1 ? (csvString(imsList.get(1))) : "").append(",");
                out.append(imsList.size() > 2 ? (csvString(imsList.get(2))) : "").append(",");
                out.append(imsList.size() > 3 ? (csvString(imsList.get(3))) : "").append(",");
                // Social profiles keep their stored order, and the URLs of the first four fill the
                // four Social columns.
                out.append(contactBean.socialProfiles != null && contactBean.socialProfiles.size() > 0 ? csvString(contactBean.socialProfiles.get(0).url) : "").append(",");
                out.append(contactBean.socialProfiles != null && contactBean.socialProfiles.size() > 1 ? csvString(contactBean.socialProfiles.get(1).url) : "").append(",");
                out.append(contactBean.socialProfiles != null && contactBean.socialProfiles.size() > 2 ? csvString(contactBean.socialProfiles.get(2).url) : "").append(",");
                out.append(contactBean.socialProfiles != null && contactBean.socialProfiles.size() > 3 ? csvString(contactBean.socialProfiles.get(3).url) : "").append(",");
                // Archived is written as a quoted 0 for every contact.
                out.append(csvString("0")).append(",");
                if (contactBean.profile != null && contactBean.profile.birthDay > 0 && contactBean.profile.birthMonth > 0) {
                    // The deprecated Date constructor takes years since 1900 and a zero-based
                    // month, so birthYear 1985, birthMonth 3, birthDay 7 becomes 1985-03-07. Only
                    // day and month are checked; birthYear 0 is left out, as in --03-07.
                    java.util.Date birthday = new java.util.Date(contactBean.profile.birthYear - 1900, contactBean.profile.birthMonth - 1, contactBean.profile.birthDay);
                    SimpleDateFormat format = new SimpleDateFormat(contactBean.profile.birthYear == 0 ? "--MM-dd" : "yyyy-MM-dd", Locale.US);
                    out.append(csvString(format.format(birthday))).append(",");
                } else {
                    // A missing profile, or a day or month of 0 or less, gives an empty Birthday
                    // cell.
                    out.append("").append(",");

                }
                // Addresses are looked up by type; types other than home, work and other do not
                // reach the file.
                if (contactBean.addresses != null && contactBean.addresses.size() > 0) {
                    HashMap<String, HashMap<String, String>> addresses = new HashMap<>();
                    for (CBAddressBean address : contactBean.addresses) {
                        HashMap<String, String> addressMap = new HashMap<>();
                        // The street joins address1 and address2 with a space only when both are
                        // non-empty: "1 Main St" and "Apt 2" give "1 Main St Apt 2", while
                        // address2 alone gives "Apt 2".
                        addressMap.put("Street", (CBUtil.isEmpty(address.address1) ? "" : address.address1) + (CBUtil.isEmpty(address.address1) || CBUtil.isEmpty(address.address2) ? "" : " ") + (CBUtil.isEmpty(address.address2) ? "" : address.address2));
                        addressMap.put("Zipcode", CBUtil.isEmpty(address.postalCode) ? "" : address.postalCode);
                        addressMap.put("City", CBUtil.isEmpty(address.city) ? "" : address.city);
                        addressMap.put("State", CBUtil.isEmpty(address.stateOrProvince) ? "" : address.stateOrProvince);
                        addressMap.put("Country", CBUtil.isEmpty(address.countryName) ? "" : address.countryName);
                        // A later address of the same type replaces the earlier one in the map, so
                        // only the last home, work or other address is exported.
                        addresses.put(address.type, addressMap);
                    }
                    // Five columns each for home, work and other. A type that is missing fills its
                    // five cells with quoted empty strings.
                    out.append(csvString(addresses.containsKey("home") ? addresses.get("home").get("Street") : "")).append(",");
                    out.append(csvString(addresses.containsKey("home") ? addresses.get("home").get("Zipcode") : "")).append(",");
                    out.append(csvString(addresses.containsKey("home") ? addresses.get("home").get("City") : "")).append(",");
                    out.append(csvString(addresses.containsKey("home") ? addresses.get("home").get("State") : "")).append(",");
                    out.append(csvString(addresses.containsKey("home") ? addresses.get("home").get("Country") : "")).append(",");
                    out.append(csvString(addresses.containsKey("work") ? addresses.get("work").get("Street") : "")).append(",");
                    out.append(csvString(addresses.containsKey("work") ? addresses.get("work").get("Zipcode") : "")).append(",");
                    out.append(csvString(addresses.containsKey("work") ? addresses.get("work").get("City") : "")).append(",");
                    out.append(csvString(addresses.containsKey("work") ? addresses.get("work").get("State") : "")).append(",");
                    out.append(csvString(addresses.containsKey("work") ? addresses.get("work").get("Country") : "")).append(",");
                    out.append(csvString(addresses.containsKey("other") ? addresses.get("other").get("Street") : "")).append(",");
                    out.append(csvString(addresses.containsKey("other") ? addresses.get("other").get("Zipcode") : "")).append(",");
                    out.append(csvString(addresses.containsKey("other") ? addresses.get("other").get("City") : "")).append(",");
                    out.append(csvString(addresses.containsKey("other") ? addresses.get("other").get("State") : "")).append(",");
                    out.append(csvString(addresses.containsKey("other") ? addresses.get("other").get("Country") : "")).append(",");
                }
            }

            // Flushing before the close pushes buffered characters to the file. The second close
            // in the finally block has no effect, since closing a closed Writer does nothing.
            out.flush();
            out.close();
        } catch (IOException e) {
            // The flag is what makes CSVExportTask delete the partial file.
            csvExportFailed = true;
            e.printStackTrace();
        } finally {
            // The cursor is closed whether the export succeeds or fails.
            if (contacts != null) {
                contacts.close();
            }
            // Also closes the writer after a failure; an error from this close is ignored, so it
            // cannot replace the original exception.
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Example: He said "hi" becomes "He said ""hi""". String.valueOf turns a null value into the
     * text null inside the quotes.
     */
    private String csvString(String value) {
        // Quote the field and double any embedded quotes
        return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
    }

    /**
     * Confirms first. On OK it registers the receiver, runs the contact diagnosis and then sends
     * the completion broadcast itself. Cancel does nothing.
     */
    private void refresh() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        IntentFilter intentFilter = new IntentFilter("broadcast_fetch_complete");
                        // Registration has to come before the broadcast, otherwise the completion
                        // message has no listener and the receiver never unregisters.
                        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
                        // Tells the receiver and onDestroy that there is a registration to undo.
                        isBroadCastRegistered = true;
                        Toast.makeText(getActivity(), R.string.refreshing_contact_list, Toast.LENGTH_SHORT).show();
                        CBDataManager.INSTANCE.diagnoseContacts();
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("broadcast_fetch_complete"));
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: //No button clicked
                        break;
                }
            }
        };

        new AlertDialog.Builder(getActivity())
                .setMessage(CBFont.getMuseo300Font(R.string.refresh_message))
                .setTitle(CBFont.getMuseo700Font(R.string.refresh_title))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.ok), dialogClickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), dialogClickListener)
                .show();
    }

    /**
     * Reacts only to the fetch-complete action. It unregisters itself once, clearing the flag so
     * onDestroy does not unregister again, then dismisses any open progress dialog and shows a
     * long toast.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("broadcast_fetch_complete")) {
                if (isBroadCastRegistered) {
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
                    isBroadCastRegistered = false;
                }

                if (pDialog != null) {
                    pDialog.dismiss();
                    pDialog = null;
                }

                Toast.makeText(getActivity(), CBFont.getMuseo300Font(R.string.contact_list_refreshed), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Shows a two-row menu: row 0 sends feedback and row 1 reports a bug. API level 21 gets a
     * different header and bottom placement; every other level gets a centred dialog. Tapping a
     * row starts ContactSupportTask with that row's position and dismisses the menu.
     */
    private void showContactSupport() {
        DialogPlus dialog = new DialogPlus.Builder(getActivity())
                .setHeader(Build.VERSION.SDK_INT == 21 ? R.layout.dialog_header_21 : R.layout.dialog_header)
                .setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        // Fixed at two rows. getItem and getView map position 0 to feedback and
                        // any other position to the bug report.
                        return 2;
                    }

                    @Override
                    public Object getItem(int position) {
                        return position == 0 ? CBFont.getMuseo300Font(R.string.send_feedback).toString() : CBFont.getMuseo300Font(R.string.report_a_bug).toString();
                    }

                    @Override
                    public long getItemId(int position) {
                        // Every row reports id 0; the click handler uses the position, not the id.
                        return 0;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A recycled row is reused as it is, and only its title text is reset.
                        if (convertView == null) {
                            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_list_row, parent, false);
                        }


                        TextView textViewTitle = (TextView) convertView.findViewById(R.id.title);
                        textViewTitle.setText(position == 0 ? CBFont.getMuseo300Font(R.string.send_feedback) : CBFont.getMuseo300Font(R.string.report_a_bug));
                        return convertView;
                    }
                })
                .setGravity(Build.VERSION.SDK_INT == 21 ? DialogPlus.Gravity.BOTTOM : DialogPlus.Gravity.CENTER)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        new ContactSupportTask(position).execute();
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Set once in initialize and read in onResume, which always runs after onActivityCreated, so
     * both are non-null by then.
     */
    private Preference defaultBubble = null;
    private Preference sort = null;

    /**
     * Rewrites the sort and default bubble titles each time the screen returns, so they pick up
     * changes made in the activities those rows open.
     */
    @Override
    public void onResume() {
        super.onResume();
        sort.setTitle(CBFont.getMuseo300Font(getString(R.string.sort_order) + ": " + (CBPreferences.getContactSortOrder() == 0 ? "First Name" : "Last Name")));
        String bubble = null;
        // 0, 1 and 2 map to my contacts, email signatures and updates. Any other value leaves
        // bubble null, and it is passed to String.format as it is.
        if (CBPreferences.getDefaultBubbleOrder() == 0)
            bubble = getString(R.string.my_contacts);
        else if (CBPreferences.getDefaultBubbleOrder() == 1)
            bubble = getString(R.string.email_signatures);
        else if (CBPreferences.getDefaultBubbleOrder() == 2)
            bubble = getString(R.string.updates);
        defaultBubble.setTitle(CBFont.getMuseo300Font(String.format(getString(R.string.default_bubble), bubble)));
    }

    /**
     * Shows a progress dialog, zips the general, sync and backup logs in the background, then
     * opens an email chooser with the diagnostics in the body and the zips attached. The task
     * fails only when the general log zip comes back null.
     */
    private class ContactSupportTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * results visible on the main thread.
         */
        File logFile, syncLogFile, backupLogFile;
        /**
         * The menu row position passed from showContactSupport.
         */
        int taskType;

        ContactSupportTask(int taskType) {
            this.taskType = taskType;
        }

        @Override
        protected void onPreExecute() {
            pDialog = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font(R.string.support_message));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The same password argument is passed for each of the three log archives.
            logFile = CBLog.getZippedLogFile(getActivity(), "<LOG_ZIP_PASSWORD>");
            syncLogFile = CBSyncLog.getZippedLogFile(getActivity(), "<LOG_ZIP_PASSWORD>");
            backupLogFile = CBBackupLog.getZippedLogFile(getActivity(), "<LOG_ZIP_PASSWORD>");
            // The outcome depends only on the general log; the sync and backup logs are checked
            // later, when the mail is built.
            if (logFile == null) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }

            if (result) {

                // Four leading line breaks come before the block of app version, core version,
                // device, OS release and login user.
                String message = "\n\n\n\n" + getString(R.string.android_app_version) + " " + CBUtil.getVersion()
                        + "\n" + getString(R.string.core_version) + ": " + CBPreferences.getCBCoreVersion()
                        + "\n" + getString(R.string.device) + " " + CBUtil.getDeviceName()
                        + "\n" + getString(R.string.os) + " " + Build.VERSION.RELEASE
                        + "\n" + CBPreferences.getLoginUser();

                ArrayList<Uri> uris = new ArrayList<>();
                Uri log = Build.VERSION.SDK_INT > 23 ? FileProvider.getUriForFile(getActivity(), "com.fenratix.circleback.provider", logFile) : Uri.parse("file://" + logFile.getAbsolutePath());
                uris.add(log);
                // The sync and backup logs are attached only when their files exist.
                if (syncLogFile.exists()) {
                    Uri syncLog = Build.VERSION.SDK_INT > 23 ? FileProvider.getUriForFile(getActivity(), "com.fenratix.circleback.provider", syncLogFile) : Uri.parse("file://" + syncLogFile.getAbsolutePath());
                    uris.add(syncLog);
                }
                if (backupLogFile.exists()) {
                    Uri backupLog = Build.VERSION.SDK_INT > 23 ? FileProvider.getUriForFile(getActivity(), "com.fenratix.circleback.provider", backupLogFile) : Uri.parse("file://" + backupLogFile.getAbsolutePath());
                    uris.add(backupLog);
                }
                Intent emailIntent = new Intent();
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                // Multiple send is needed because up to three attachments go in the EXTRA_STREAM
                // list.
                emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // Row 0 of the support dialog is "send feedback"
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(taskType == 0 ? R.string.send_feedback : R.string.report_a_bug));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // A wildcard type keeps the chooser open to any app that accepts a multi-file
                // send.
                emailIntent.setType("*/*");
                startActivity(Intent.createChooser(emailIntent, "Send email"));
            } else {
                // With no general log, only an error toast is shown and no mail is built.
                CBApplication.showToast(R.string.network_server_error);
            }
        }
    }

    /**
     * onPreExecute works out the target path on the main thread, creating directories as needed;
     * doInBackground writes the file and deletes it on failure; onPostExecute sends it if it
     * exists. The Boolean result is true on every path and onPostExecute does not read it.
     */
    private class CSVExportTask extends AsyncTask<Void, Void, Boolean> {
        FileOutputStream fos;
        Writer out;
        String fileName = "circleback.csv";
        File dir = null;

        @Override
        protected void onPreExecute() {
            pDialog = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font(R.string.exporting_to_csv));
            // getExternalFilesDir can return null, for example when storage is unavailable. dir
            // then stays null, nothing is written and nothing is sent.
            dir = getActivity().getExternalFilesDir(null);
            if (dir != null) {
                // dir is first the directory and then the file: the app's files path plus
                // /cache/csv/, then that path plus /circleback.csv.
                dir = new File(dir.getAbsolutePath() + "/cache/csv/");
                if (!dir.exists())
                    dir.mkdirs();
                dir = new File(dir.getAbsolutePath() + "/" + fileName);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (dir == null) {
                // With no target path the task does nothing; onPostExecute decides purely on
                // whether the file exists.
                return true;
            }
            try {
                // Creates the file, or truncates one left by an earlier export, so each export
                // starts from an empty file.
                fos = new FileOutputStream(dir);
                out = new OutputStreamWriter(fos);
                // csvExport closes the writer, which also closes fos, so neither is used after
                // this call.
                csvExport(out);
                // Deleting a partly written file keeps onPostExecute from sending it, because its
                // exists check then fails.
                if (csvExportFailed) {
                    dir.delete();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }
            if (dir != null && dir.exists()) {
                try {
                    // Uses the same URI rule as the support mail: a content URI above API 23 and a
                    // file URI at or below it.
                    Uri u1 = Build.VERSION.SDK_INT > 23 ? FileProvider.getUriForFile(getActivity(), "com.fenratix.circleback.provider", dir) : Uri.parse("file://" + dir.getAbsolutePath());
                    Intent emailSendIntent = new Intent(Intent.ACTION_SEND);
                    emailSendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_to_csv_subject));
                    emailSendIntent.putExtra(Intent.EXTRA_STREAM, u1);
                    emailSendIntent.setType("text/html");
                    // Started directly, without a chooser. If no app handles the intent, the
                    // resulting exception is caught and printed.
                    startActivity(emailSendIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True from registration in refresh until the receiver handles the broadcast.
     */
    private boolean isBroadCastRegistered = false;

    /**
     * Unregisters only if the completion broadcast never arrived, so the receiver does not outlive
     * the fragment.
     */
    @Override
    public void onDestroy() {
        if (isBroadCastRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    /**
     * Runs for the About request whatever its resultCode. It removes the instance found under TAG
     * and adds a new SettingsFragment to the container under that same tag, so initialize runs
     * again on the new instance.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_CODE_ABOUT) {
            // Replace this fragment with a fresh instance
            getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(TAG)).commit();
            // A second transaction committed after the removal; the new instance goes into
            // R.id.container.
            getFragmentManager().beginTransaction().add(R.id.container, new SettingsFragment(), TAG).commit();
        }
    }
}
