package com.fenratix.circleback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.fenratix.circleback.bean.CBTokenBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.core.CBBackupManager;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.util.CBBackup;
import com.fenratix.circleback.util.CBBackupAlarmReceiver;
import com.fenratix.circleback.util.CBPreferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import backend.Store;
import device.DeviceContactsProvider;

/**
 * The backup jobs from Settings, Backup and restore: back up the address book now or by the
 * alarm, restore a backup all at once (erasing first or not), some of its contacts, or one
 * contact into a chosen account, then ask for a sync; delete and share backups.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver device = app.getContentResolver();
    private Store.UserAccount user;

    @Before
    public void setUp() {
        TestApp.reset();
        user = SettingsTest.account("backups@example.com");
        SettingsTest.deviceStart();
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        // Statics a device sets once per process: the backup folder under this run's files.
        CBBackup.mainBackupDirPath = new File(app.getFilesDir(), CBBackup.mainBackupDirName).getPath();
        CBBackupManager.instance = null;

        DeviceContactsProvider.addContact(device, null, null, "Ann", "Lee", "ann@ex.com", "+1 555 0100", png());
        DeviceContactsProvider.addContact(device, "com.google", "me@gmail.com", "Bob", "Ray", null, "+1 555 0101", null);
        DeviceContactsProvider.addContact(device, null, null, "Cy", "Dunn", "cy@ex.com", null, null);
    }

    @Test
    public void backUpNowZipsEveryDeviceContactWithItsPhoto() throws Exception {
        Activity backups = openBackups();
        CBBackup.Backup backup = backUpNow(backups, 1);

        assertEquals(3, backup.count);
        ListView list = backups.findViewById(R.id.backupList);
        assertEquals(1, list.getAdapter().getCount());
        Map<String, String> zip = unzip(new File(CBBackup.mainBackupDirPath, backup.title + ".zip"));
        JsonArray index = JsonParser.parseString(zip.get("summary.json")).getAsJsonObject().getAsJsonArray("index");
        assertEquals(3, index.size());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < index.size(); i++) {
            JsonObject entry = index.get(i).getAsJsonObject();
            JsonObject contact = JsonParser.parseString(zip.get("contacts/" + entry.get("jsonFileName").getAsString())).getAsJsonObject();
            names.add(contact.get("givenName").getAsString() + " " + contact.get("familyName").getAsString());
            if ("Ann".equals(entry.get("givenName").getAsString())) {
                assertTrue(zip.containsKey("contacts/" + entry.get("imageFileName").getAsString()));
                assertEquals("+1 555 0100", contact.getAsJsonArray("phoneNumbers").get(0).getAsJsonObject().get("value").getAsString());
                assertEquals("ann@ex.com", contact.getAsJsonArray("emailAddresses").get(0).getAsJsonObject().get("value").getAsString());
            }
        }
        Collections.sort(names);
        assertEquals("[Ann Lee, Bob Ray, Cy Dunn]", names.toString());
    }

    @Test
    public void restoreAllAfterErasingGivesBackTheBackedUpContactsThenAsksForASync() {
        addDeviceAccount("me@gmail.com", "com.google");
        Account syncAccount = syncOn();
        Activity backups = openBackups();
        backUpNow(backups, 1);
        // The address book changes after the backup.
        device.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " = ?", new String[]{"Cy Dunn"});
        DeviceContactsProvider.addContact(device, null, null, "Zed", "Fox", null, null, null);
        int syncRequests = ShadowContentResolver.getStatus(syncAccount, ContactsContract.AUTHORITY, true).syncRequests;

        Activity contacts = openBackup(backups);
        TestApp.click(contacts, R.id.restoreBackups);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("the restore", () -> ShadowContentResolver.getStatus(syncAccount, ContactsContract.AUTHORITY, true).syncRequests > syncRequests);

        assertEquals("[Ann Lee, Bob Ray, Cy Dunn]", deviceNames().toString());
        assertEquals("+1 555 0100", dataValue("Ann Lee", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
        assertEquals("ann@ex.com", dataValue("Ann Lee", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE));
        assertNotNull(dataValue("Ann Lee", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE));
        assertEquals("me@gmail.com", rawValue("Bob Ray", ContactsContract.RawContacts.ACCOUNT_NAME));
    }

    @Test
    public void restoreSomeKeepsTheAddressBookAndOneContactGoesToTheChosenAccount() {
        Activity backups = openBackups();
        backUpNow(backups, 1);
        device.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " = ?", new String[]{"Cy Dunn"});

        // Some: only the checked row, without erasing.
        Activity contacts = openBackup(backups);
        ListView list = ((android.app.ListActivity) contacts).getListView();
        list.setItemChecked(rowOf(list, "Dunn"), true);
        TestApp.click(contacts, R.id.restoreBackups);
        TestApp.waitFor("Cy back", () -> deviceNames().contains("Cy Dunn"));
        assertEquals("[Ann Lee, Bob Ray, Cy Dunn]", deviceNames().toString());
        assertEquals(3, count(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.DELETED + " = 0"));

        // One contact whose account (me@gmail.com) is not on this device: the user picks one.
        addDeviceAccount("work@corp.example", "com.google");
        list.performItemClick(null, rowOf(list, "Ray"), 0);
        Activity detail = waitForNext(contacts);
        assertTrue(StartApp.describe(detail).contains("Bob Ray"));
        TestApp.click(detail, R.id.restoreContact);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView accounts = picker.findViewById(R.id.accounts_list);
        assertEquals(2, accounts.getAdapter().getCount());
        accounts.getAdapter().getView(1, null, accounts).findViewById(R.id.title).performClick();
        picker.findViewById(R.id.btn_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.ACCOUNT_NAME + " = 'work@corp.example'"));
    }

    @Test
    public void shareMailsTheBackupZipAndDeleteRemovesTheCheckedBackup() throws Exception {
        Activity backups = openBackups();
        CBBackup.Backup older = backUpNow(backups, 1);
        CBBackup.Backup kept = backUpNow(backups, 2);
        ListView list = backups.findViewById(R.id.backupList);

        shadowOf(backups).clickMenuItem(R.id.actionEdit);
        list.performItemClick(null, 1, 1);
        TestApp.click(backups, R.id.shareBackup);
        Intent mail = shadowOf(backups).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        Map<String, String> shared = unzip(new File(app.getExternalFilesDir(null), zip.getPath().replaceFirst("^/external_files/", "")));
        assertEquals(3, JsonParser.parseString(shared.get("summary.json")).getAsJsonObject().get("count").getAsInt());

        TestApp.click(backups, R.id.deleteBackups);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<CBBackup.Backup> left = new ArrayList<>(CBDataManager.INSTANCE.getSavedBackups());
        assertEquals(1, left.size());
        assertEquals(kept.title, left.get(0).title);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(CBBackup.isBackupExist(older.title));
        assertTrue(CBBackup.isBackupExist(kept.title));
    }

    @Test
    public void theBackupAlarmBacksUpTheAddressBook() throws Exception {
        CBTokenBean token = new CBTokenBean();
        token.value = TestApp.backend().store().issueToken(user).value;
        CBAccountManager.loginSuccess(token, user.email, "secret12");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(CBBackupAlarmReceiver.class.getName())) {
                alarm.operation.send();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        File folder = new File(CBBackup.mainBackupDirPath);
        TestApp.waitFor("the automatic backup", () -> !CBBackupManager.getInstance().isBackupProcessing() && zips(folder).size() == 1);
        Map<String, String> zip = unzip(zips(folder).get(0));
        JsonObject summary = JsonParser.parseString(zip.get("summary.json")).getAsJsonObject();
        assertTrue(summary.get("automated").getAsBoolean());
        assertEquals(3, summary.get("count").getAsInt());
        TestApp.waitFor("the automatic backup listed", () -> CBDataManager.INSTANCE.getSavedBackups().size() == 1);
        assertEquals(user.email, CBDataManager.INSTANCE.getSavedBackups().get(0).userEmail);
    }

    // ------------------------------------------------------------------ helpers

    private Activity openBackups() {
        Activity settings = SettingsTest.openSettings(SettingsTest.loggedInDashboard(user));
        SettingsTest.clickPreference(settings, "backup");
        Activity backups = TestApp.next(settings);
        assertTrue(backups instanceof SettingsBackupActivity);
        return backups;
    }

    /** Taps "Back up now" and waits until the new backup is listed; returns it. */
    private static CBBackup.Backup backUpNow(Activity backups, int expected) {
        TestApp.click(backups, R.id.backupNow);
        TestApp.waitFor("the backup listed", () -> CBDataManager.INSTANCE.getSavedBackups().size() == expected
                && ((ListView) backups.findViewById(R.id.backupList)).getAdapter().getCount() == expected);
        List<CBBackup.Backup> saved = new ArrayList<>(CBDataManager.INSTANCE.getSavedBackups());
        Collections.sort(saved);
        return saved.get(0);
    }

    /** Taps the newest backup; returns its contact list once loaded. */
    private static Activity openBackup(Activity backups) {
        ListView list = backups.findViewById(R.id.backupList);
        list.performItemClick(null, 0, 0);
        Activity contacts = TestApp.next(backups);
        assertTrue(contacts instanceof BackupContactListActivity);
        ListView rows = ((android.app.ListActivity) contacts).getListView();
        TestApp.waitFor("the backup's contacts", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        return contacts;
    }

    private static int rowOf(ListView list, String lastName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((BackupContactListActivity.Contact) list.getAdapter().getItem(i)).lastName.equals(lastName)) {
                return i;
            }
        }
        throw new AssertionError("no row " + lastName);
    }

    private static Activity waitForNext(Activity from) {
        Intent[] next = new Intent[1];
        TestApp.waitFor("a screen started", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return StartApp.start(next[0]);
    }

    private Account syncOn() {
        CBPreferences.saveSyncEnabled(true);
        CBAccountManager.addSyncAccount(app);
        return CBAccountManager.getSyncAccount();
    }

    private void addDeviceAccount(String name, String type) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(name, type));
    }

    /** The display names of the address book's contacts, sorted. */
    private List<String> deviceNames() {
        List<String> names = new ArrayList<>();
        try (Cursor c = device.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
            }
        }
        Collections.sort(names);
        return names;
    }

    private String dataValue(String name, String mimeType) {
        try (Cursor c = device.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.DISPLAY_NAME + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{name, mimeType}, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            int column = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)
                    ? c.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO) : c.getColumnIndex(ContactsContract.Data.DATA1);
            return c.getType(column) == Cursor.FIELD_TYPE_BLOB ? "photo" : c.getString(column);
        }
    }

    private String rawValue(String name, String column) {
        try (Cursor c = device.query(ContactsContract.RawContacts.CONTENT_URI, null,
                "display_name = ? AND deleted = 0", new String[]{name}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndex(column));
        }
    }

    private int count(Uri uri, String selection) {
        try (Cursor c = device.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    private static List<File> zips(File folder) {
        List<File> out = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".zip")) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    /** The zip's entries by name, as text. */
    private static Map<String, String> unzip(File zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                entries.put(entry.getName(), new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
