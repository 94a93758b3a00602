package com.fenratix.circleback;

import static com.fenratix.circleback.FirstRunTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.core.CBContactsManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.sync.CBSyncService;
import com.fenratix.circleback.sync.CBSyncUtils;
import com.fenratix.circleback.util.CBPreferences;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.ContactsApi;
import device.DeviceContactsProvider;
import device.DeviceSyncManager;

/** The sync preferences and the sync adapter's pass between the address book and the server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final ContentResolver device = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() {
        TestApp.reset();
        TestApp.setStatic(WelcomeActivity.class, "contactsUploaded", 0);
        TestApp.setStatic(CBSyncService.class, "sSyncAdapter", null);
        CBContactsManager.contactsAdded = 0;
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        // A device has an id; Robolectric's has none.
        Settings.Secure.putString(device, Settings.Secure.ANDROID_ID, "5f3c9a2e71d04b68");
    }

    @Test
    public void syncPreferencesTurnSyncOnAndOff() {
        String email = "prefs@example.com";
        Activity login = FirstRunTest.login(email);
        String bobId = serverContact(email, "Bob");
        DeviceContactsProvider.addContact(device, "com.google", "me@gmail.com", "Dee", "Fox", null, "+1 555 0102", null);
        Activity dashboard = FirstRunTest.runFirstRun(login);
        shadowOf(dashboard).clickMenuItem(1);
        Activity settings = TestApp.next(dashboard);
        PreferenceFragment settingsList = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("current_frag");
        settingsList.findPreference("sync").getOnPreferenceClickListener().onPreferenceClick(settingsList.findPreference("sync"));
        Activity prefs = TestApp.next(settings);
        SwitchPreference sync = (SwitchPreference) ((PreferenceFragment) prefs.getFragmentManager()
                .findFragmentByTag("current_frag")).findPreference("sync_address_book");

        // On: pick the default account (Local Contacts); the initial backup and the first sync follow.
        toggle(sync, true);
        TestApp.click(prefs, R.id.select_default_account);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await("the sync account", () -> accounts() == 1);
        assertEquals(1, CBDataManager.INSTANCE.getSavedBackups().size());
        assertTrue(CBPreferences.isSyncEnabled());
        assertTrue(DeviceSyncManager.runRequestedSyncs(prefs) > 0);
        await("the sync to finish", () -> sync.getSummary() != null && sync.getSummary().length() > 0);
        assertEquals(1, rawContacts(ContactsContract.RawContacts.SOURCE_ID + " = ?", bobId));

        // Off: confirmed in the dialog, the sync account goes.
        toggle(sync, false);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, accounts());
        assertFalse(CBPreferences.isSyncEnabled());
    }

    @Test
    public void syncPassMovesContactsBothWays() {
        String email = "pass@example.com";
        Activity login = FirstRunTest.login(email);
        String bobId = serverContact(email, "Bob", "{birthYear:1980,birthMonth:3,birthDay:7}");
        String eveId = serverContact(email, "Eve", "{}");
        FirstRunTest.runFirstRun(login);
        CBPreferences.saveSyncEnabled(true);
        CBAccountManager.addSyncAccount(RuntimeEnvironment.getApplication());

        // Down: the app's contacts are written to the address book under the app's account.
        sync();
        assertEquals(1, rawContacts(ContactsContract.RawContacts.SOURCE_ID + " = ? AND "
                + ContactsContract.RawContacts.ACCOUNT_TYPE + " = 'com.fenratix'", bobId));
        // Birthdays in the address book's date form; a profile without one writes none.
        assertEquals("1980-03-07", birthday(bobId));
        assertEquals(null, birthday(eveId));

        // Up: contacts added on the device in the app's account reach the server and the app, each under its own id.
        long carol = DeviceContactsProvider.addContact(device, "com.fenratix", email, "Carol", "Day", "carol@ex.com", null, null);
        long dan = DeviceContactsProvider.addContact(device, "com.fenratix", email, "Dan", "Eck", "dan@ex.com", null, null);
        sync();
        for (Object[] added : new Object[][]{{carol, "Carol"}, {dan, "Dan"}}) {
            String name = (String) added[1];
            await(name + " on the server and in the app, linked to the device's contact", () -> named(email, name) != null
                    && rawContacts(ContactsContract.RawContacts._ID + " = " + added[0] + " AND " + ContactsContract.RawContacts.SOURCE_ID
                    + " = ?", named(email, name).get("contactId").getAsString()) == 1
                    && CBData.getContact(named(email, name).get("contactId").getAsString()) != null
                    && name.equals(CBData.getContact(named(email, name).get("contactId").getAsString()).firstName));
        }

        // Up: deleting Bob on the device deletes him on the server.
        try (Cursor bob = device.query(ContactsContract.RawContacts.CONTENT_URI, null,
                ContactsContract.RawContacts.SOURCE_ID + " = ?", new String[]{bobId}, null)) {
            assertTrue(bob.moveToFirst());
            device.delete(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    bob.getLong(bob.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID))), null, null);
        }
        sync();
        await("Bob gone from the server", () -> named(email, "Bob") == null);
    }

    // ---------------------------------------------------------------- helpers

    private static String serverContact(String email, String name) {
        return serverContact(email, name, null);
    }

    private static String serverContact(String email, String name, String profile) {
        return FirstRunTest.seed("contacts", "{email:'" + email + "', contacts:[{firstName:'" + name + "',lastName:'Ray',"
                + (profile == null ? "" : "profile:" + profile + ",")
                + "emails:[{value:'" + name.toLowerCase() + "@ex.com',type:'work'}]}]}")
                .getAsJsonArray("contacts").get(0).getAsJsonObject().get("contactId").getAsString();
    }

    /** What the app asks for (CBSyncUtils.requestSync) and the device runs. */
    private static void sync() {
        CBSyncUtils.requestSync();
        assertTrue(DeviceSyncManager.runRequestedSyncs(RuntimeEnvironment.getApplication()) > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user's tap on the switch: the change listener, then the new state if it accepts it. */
    private static void toggle(SwitchPreference sync, boolean on) {
        if (sync.getOnPreferenceChangeListener().onPreferenceChange(sync, on)) {
            sync.setChecked(on);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int accounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(CBAccountManager.ACCOUNT_TYPE).length;
    }

    private int rawContacts(String selection, String arg) {
        try (Cursor c = device.query(ContactsContract.RawContacts.CONTENT_URI, null, selection, new String[]{arg}, null)) {
            return c.getCount();
        }
    }

    private String birthday(String sourceId) {
        try (Cursor c = device.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Event.START_DATE},
                ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' AND "
                        + ContactsContract.RawContacts.SOURCE_ID + " = ?", new String[]{sourceId}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static JsonObject named(String email, String firstName) {
        for (JsonObject c : ContactsApi.contacts(TestApp.backend().store(), email)) {
            if (firstName.equals(c.get("firstName").getAsString())) {
                return c;
            }
        }
        return null;
    }
}
