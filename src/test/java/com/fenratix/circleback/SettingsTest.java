package com.fenratix.circleback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.fenratix.circleback.bean.CBTokenBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBProfileBean;
import com.fenratix.circleback.contactListing.MyContactsActivity;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.data.CBBackupLogData;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBLogData;
import com.fenratix.circleback.data.CBSyncLogData;
import com.fenratix.circleback.fragment.DashboardAllContactsFragment;
import com.fenratix.circleback.util.CBAlarmReceiver;
import com.fenratix.circleback.util.CBBackupAlarmReceiver;
import com.fenratix.circleback.util.CBBackupLog;
import com.fenratix.circleback.util.CBLog;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBSyncLog;

import androidx.core.content.FileProvider;

import com.squareup.picasso.PicassoProvider;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import backend.BackendServer;
import backend.Store;

/**
 * The settings jobs from the dashboard's Settings item: the settings home entries, sort order and
 * default bubble, about, developer options and the log screens, and the alarms set at start-up.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String EMAIL = "jane@example.com";
    private static final int MENU_SETTINGS = 1;

    private BackendServer server;
    private Store.UserAccount user;

    @Before
    public void setUp() {
        TestApp.reset();
        server = TestApp.backend();
        user = account(EMAIL);
        deviceStart();
    }

    /** The account on the server, with no session left from an earlier test. */
    static Store.UserAccount account(String email) {
        BackendServer server = TestApp.backend();
        Store.UserAccount user = server.store().user(email);
        if (user == null) {
            user = server.createUser(email, "secret12");
        }
        server.store().revokeAllTokens(user);
        return user;
    }

    /**
     * What a device has from the app's start: the manifest's Picasso provider created, and
     * FileProvider's path cache (a static) holding this run's directories only.
     */
    static void deviceStart() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.fenratix.circleback.com.squareup.picasso");
        TestApp.setStatic(FileProvider.class, "sCache", new HashMap<>());
    }

    @Test
    public void settingsHomeOpensFaqSupportMailRefreshShareAndReview() throws Exception {
        storeContacts(contact("c1", "Ada", "Lovelace", "ada@example.com"), contact("c2", "Ada", "Lovelace", "ada@example.com"));
        Activity settings = openSettings(loggedInDashboard());

        clickPreference(settings, "faq");
        Activity faq = TestApp.next(settings);
        assertTrue(faq instanceof WebViewActivity);
        assertTrue(faq.getIntent().getStringExtra("url").startsWith("https://support.example/"));

        // Contact support: the feedback row mails the zipped logs, which hold the HTTP log.
        clickPreference(settings, "contact_support");
        findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 0, 0);
        Intent chooser = waitForStarted(settings);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, logs.size());
        String httpLog = unzipText(logs.get(0));
        assertTrue(httpLog, httpLog.contains("Created At : "));

        // Refresh re-diagnoses the local contacts: the duplicate pair is merged into one.
        clickPreference(settings, "refresh");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, CBData.getInstance().getAllContacts().getCount());
        assertEquals(settings.getString(R.string.contact_list_refreshed), ShadowToast.getTextOfLatestToast().toString());

        clickPreference(settings, "shareapp");
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.app-share.example"));

        registerBrowser();
        clickPreference(settings, "reviewapp");
        Intent review = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals(CBConfig.APP_STORE_URL, review.getDataString());
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void exportToCsvWritesEveryContactAndHandsTheFileOn() throws Exception {
        CBContactBean ada = contact("c1", "Ada", "Lovelace", "ada@example.com");
        // a birthday known without its year
        ada.profile = new CBProfileBean();
        ada.profile.birthMonth = 12;
        ada.profile.birthDay = 10;
        storeContacts(ada, contact("c2", "Alan", "Turing", null));
        Activity settings = openSettings(loggedInDashboard());

        clickPreference(settings, "export_to_csv");
        Intent send = waitForStarted(settings);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File csv = new File(settings.getExternalFilesDir(null), "cache/csv/circleback.csv");
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("Prefix,First Name,Middle Name,Last Name"));
        // Sorted by last name (the default order): Lovelace, then Turing.
        assertTrue(lines.get(1), lines.get(1).startsWith(",\"Ada\",,\"Lovelace\",,,"));
        assertTrue(lines.get(1), lines.get(1).contains("\"ada@example.com\""));
        assertTrue(lines.get(1), lines.get(1).contains(",\"--12-10\","));
        assertTrue(lines.get(2), lines.get(2).startsWith(",\"Alan\",,\"Turing\",,,"));
    }

    @Test
    public void logoutRevokesTheTokenAndReturnsToOnboarding() {
        Activity dashboard = loggedInDashboard();
        Activity settings = openSettings(dashboard);
        assertEquals(1, server.store().tokensOf(user).size());

        ListView list = (ListView) fragment(settings).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        View footer = adapter.getView(adapter.getCount() - 1, null, list);
        footer.findViewById(R.id.settings_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("settings to finish", settings::isFinishing);

        shadowOf(dashboard).receiveResult(shadowOf(dashboard).getNextStartedActivityForResult().intent,
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        TestApp.waitFor("the token revoked", () -> server.store().tokensOf(user).isEmpty());
        assertFalse(CBAccountManager.isLogin());
    }

    @Test
    public void sortOrderAndDefaultBubbleChangeTheListOrderAndTheFirstPage() {
        storeContacts(contact("c1", "Zoe", "Adams", null), contact("c2", "Amy", "Zimmer", null));
        Activity dashboard = loggedInDashboard();
        assertEquals(DashboardActivity.PAGE_UPDATES, ((DashboardActivity) dashboard).pager.getCurrentItem());
        Activity settings = openSettings(dashboard);

        clickPreference(settings, "sort");
        Activity sort = TestApp.next(settings);
        clickPreference(sort, "sort_a_z");
        assertEquals(0, CBPreferences.getContactSortOrder());

        clickPreference(settings, "default_bubble");
        Activity bubble = TestApp.next(settings);
        clickPreference(bubble, "my_contacts");
        assertEquals(0, CBPreferences.getDefaultBubbleOrder());

        Activity restarted = StartApp.launch();
        DashboardActivity home = (DashboardActivity) restarted;
        assertEquals(DashboardActivity.PAGE_MY_CONTACTS, home.pager.getCurrentItem());
        for (android.app.Fragment page : home.getFragmentManager().getFragments()) {
            if (page instanceof DashboardAllContactsFragment) {
                page.getView().findViewById(R.id.dashboard_button).performClick();
            }
        }
        Activity contacts = TestApp.next(home);
        assertTrue(contacts instanceof MyContactsActivity);
        ListView list = contacts.findViewById(R.id.contactList);
        Cursor first = (Cursor) list.getAdapter().getItem(0);
        assertEquals("Amy", first.getString(first.getColumnIndex("firstName")));
    }

    @Test
    public void aboutOpensLinksAndTermsAndItsHiddenTapsRevealDeveloperOptions() {
        Activity settings = openSettings(loggedInDashboard());
        assertTrue(fragment(settings).findPreference("advOptions") == null);

        clickPreference(settings, "about");
        Intent aboutIntent = shadowOf(settings).peekNextStartedActivityForResult().intent;
        Activity about = TestApp.next(settings);
        registerBrowser();
        clickPreference(about, "twitter");
        assertEquals("https://www.twitter.com/examplecompany", shadowOf(about).getNextStartedActivity().getDataString());
        clickPreference(about, "legal_policy");
        assertTrue(TestApp.next(about) instanceof TermsAndPrivacyPolicyActivity);

        for (int i = 0; i < 10; i++) {
            clickPreference(about, "hidden");
        }
        assertTrue(CBPreferences.isAdvanceSettingsEnabled());
        about.finish();
        shadowOf(settings).receiveResult(aboutIntent, Activity.RESULT_CANCELED, null);
        TestApp.waitFor("settings rebuilt", () -> fragment(settings).findPreference("advOptions") != null);
        clickPreference(settings, "advOptions");
        assertTrue(TestApp.next(settings) instanceof SettingsAdvancedActivity);
    }

    @Test
    public void developerOptionsToggleLoggingAndOpenSearchableLogsWithDetailAndShare() {
        CBPreferences.saveAdvanceSettingsEnabled(true);
        Activity settings = openSettings(loggedInDashboard());
        clickPreference(settings, "advOptions");
        Activity advanced = TestApp.next(settings);

        // HTTP log: the app's requests are logged; search, detail, share.
        CBLog.log("-> GET https://mobilebackend-api.example/special/path");
        clickPreference(advanced, "logs");
        Activity logs = TestApp.next(advanced);
        ListView list = ((android.app.ListActivity) logs).getListView();
        assertTrue(list.getAdapter().getCount() >= 2);
        search(logs, "special/path");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Activity detail = TestApp.next(logs);
        assertTrue(StartApp.describe(detail).contains("-> GET https://mobilebackend-api.example/special/path"));
        shadowOf(logs).clickMenuItem(R.id.actionShare);
        Intent share = shadowOf(logs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());

        // The toggles turn the three logs off.
        clickPreference(advanced, "loghttprequest");
        clickPreference(advanced, "logsyncrequest");
        clickPreference(advanced, "logbackuprequest");
        assertFalse(CBPreferences.isLogHttpRequest());
        assertFalse(CBPreferences.isLogSyncRequest());
        assertFalse(CBPreferences.isLogBackupRequest());
        CBLog.log("not logged");
        CBSyncLog.logMessage("not logged");
        CBBackupLog.logMessage("not logged");
        assertEquals(0, CBLogData.getInstance().searchLogs("not logged").getCount());
        assertEquals(0, CBSyncLogData.getInstance().getLogsToEmail().getCount());
        assertEquals(0, CBBackupLogData.getInstance().getLogs().getCount());
    }

    @Test
    public void syncAndBackupLogScreensSearchTheWholeMessage() {
        CBSyncLog.logMessage("Beginning contact synchronization");
        CBSyncLog.logMessage("NEW in app\nName: Ada Lovelace\nRawID: 7");
        CBBackupLog.logMessage("Backup Restore Started\nType: Full\nCount: 2");
        CBBackupLog.logMessage("Problem creating backup zip file\nState: Failure");

        Activity syncLogs = TestApp.start(SettingsSyncLogActivity.class);
        ListView syncList = ((android.app.ListActivity) syncLogs).getListView();
        assertEquals(2, syncList.getAdapter().getCount());
        search(syncLogs, "lovelace");
        assertEquals(1, syncList.getAdapter().getCount());
        syncList.performItemClick(null, 0, 0);
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) entry.findViewById(android.R.id.message)).getText().toString().contains("RawID: 7"));

        Activity backupLogs = TestApp.start(SettingsBackupLogActivity.class);
        ListView backupList = ((android.app.ListActivity) backupLogs).getListView();
        search(backupLogs, "State: Failure");
        assertEquals(1, backupList.getAdapter().getCount());
        backupList.performItemClick(null, 0, 0);
        Activity detail = TestApp.next(backupLogs);
        assertTrue(StartApp.describe(detail).contains("Problem creating backup zip file"));
        assertEquals(2, CBBackupLogData.getInstance().searchLogs("").getCount());
    }

    @Test
    public void startUpSetsTheDailyAlarmEarlyTomorrowAndTheBackupAlarmOnSaturday() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        Calendar now = Calendar.getInstance();
        ShadowAlarmManager.ScheduledAlarm daily = alarmFor(alarms, CBAlarmReceiver.class);
        ShadowAlarmManager.ScheduledAlarm backup = alarmFor(alarms, CBBackupAlarmReceiver.class);
        assertNotNull("sync is off, so the daily alarm is set", daily);
        assertNotNull(backup);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        assertEquals(AlarmManager.INTERVAL_DAY, backup.getIntervalMs());

        Calendar dailyAt = at(daily.getTriggerAtMs());
        Calendar tomorrow = (Calendar) now.clone();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), dailyAt.get(Calendar.DAY_OF_YEAR));
        assertTrue(dailyAt.get(Calendar.HOUR_OF_DAY) < 5);

        Calendar backupAt = at(backup.getTriggerAtMs());
        assertEquals(Calendar.SATURDAY, backupAt.get(Calendar.DAY_OF_WEEK));
        assertTrue(backupAt.get(Calendar.HOUR_OF_DAY) < 5);
        long days = (backup.getTriggerAtMs() - now.getTimeInMillis()) / AlarmManager.INTERVAL_DAY;
        assertTrue("within a week: " + days, days >= 0 && days < 7);

        // With sync on, the daily alarm is cancelled.
        CBPreferences.saveSyncEnabled(true);
        CBAlarmReceiver.resetAlarm(RuntimeEnvironment.getApplication());
        assertTrue(alarmFor(alarms, CBAlarmReceiver.class) == null);
    }

    // ------------------------------------------------------------------ helpers

    private Activity loggedInDashboard() {
        return loggedInDashboard(user);
    }

    /** Logged in (a session the server issued) with the first run done: the app starts on the dashboard. */
    static Activity loggedInDashboard(Store.UserAccount user) {
        CBTokenBean token = new CBTokenBean();
        token.value = TestApp.backend().store().issueToken(user).value;
        CBAccountManager.loginSuccess(token, user.email, "secret12");
        CBPreferences.saveWelcomeComplete(true);
        Activity dashboard = StartApp.launch();
        assertTrue(StartApp.describe(dashboard), dashboard instanceof DashboardActivity);
        return dashboard;
    }

    static Activity openSettings(Activity dashboard) {
        shadowOf(dashboard).clickMenuItem(MENU_SETTINGS);
        Activity settings = TestApp.next(dashboard);
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    private static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("current_frag");
    }

    /** Taps the preference's row in the screen's list, as a user does. */
    static void clickPreference(Activity activity, String key) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PreferenceFragment fragment = fragment(activity);
        Preference preference = fragment.findPreference(key);
        assertNotNull("no preference " + key, preference);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row for preference " + key);
    }

    private static void search(Activity activity, String query) {
        SearchView searchView = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.search).getActionView();
        searchView.setQuery(query, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Intent waitForStarted(Activity activity) {
        Intent[] started = new Intent[1];
        TestApp.waitFor("an activity started", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void registerBrowser() {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, filter);
    }

    private static String unzipText(Uri uri) throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), uri.getPath().replaceFirst("^/external_files/", ""));
        ZipFile zipFile = new ZipFile(zip);
        if (zipFile.isEncrypted()) {
            zipFile.setPassword("<LOG_ZIP_PASSWORD>");
        }
        File out = Files.createTempDirectory("log").toFile();
        zipFile.extractAll(out.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        for (File f : out.listFiles()) {
            text.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    private static CBContactBean contact(String id, String first, String last, String email) {
        CBContactBean c = new CBContactBean();
        c.contactId = id;
        c.firstName = first;
        c.lastName = last;
        if (email != null) {
            CBEmailBean e = new CBEmailBean();
            e.type = "work";
            e.value = email;
            c.emails.add(e);
        }
        return c;
    }

    /** The contacts the server's contact list would have stored locally. */
    private static void storeContacts(CBContactBean... contacts) {
        CBData.getInstance().upsertContacts(new ArrayList<>(Arrays.asList(contacts)));
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmFor(ShadowAlarmManager alarms, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private static Calendar at(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }
}
