package com.fenratix.circleback.contactListing.listing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenratix.circleback.ContactAddActivity;
import com.fenratix.circleback.ContactDetailActivity;
import com.fenratix.circleback.ContactEditActivity;
import com.fenratix.circleback.ContactMergeActivity;
import com.fenratix.circleback.ContactNextStepsActivity;
import com.fenratix.circleback.DashboardActivity;
import com.fenratix.circleback.MyContactActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.StartApp;
import com.fenratix.circleback.TestApp;
import com.fenratix.circleback.bean.CBTokenBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBProfileBean;
import com.fenratix.circleback.contactListing.MyContactsActivity;
import com.fenratix.circleback.contactListing.groups.ContactSelectionActivity;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.fragment.DashboardAllContactsFragment;
import com.fenratix.circleback.util.CBPreferences;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import backend.BackendServer;
import backend.ContactsApi;
import backend.GroupsApi;
import backend.Store;

/**
 * The contact jobs from the dashboard's all-contacts bubble, against the backend
 * replacement: the screens driven as a user would, the server's and the local state checked.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private BackendServer server;
    private String me;

    @Before
    public void setUp() {
        TestApp.reset();
        server = TestApp.backend();
        Robolectric.setupContentProvider(PicassoProvider.class);
        // FileProvider caches its roots in a static; each test here has its own files directory.
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ jobs

    /** The FAB's add, name typed, done; the next steps share the new contact as a vCard. */
    @Test
    public void addAContactThenShareIt() throws IOException {
        MyContactsActivity list = contactList("add@example.com");
        TestApp.click(list, R.id.fab);
        TestApp.click(list, R.id.createContact);
        ContactAddActivity add = (ContactAddActivity) TestApp.next(list);
        type(add, R.id.firstname, "Ann");
        type(add, R.id.lastname, "Lee");
        done(add);
        TestApp.waitFor("the contact to be sent", add::isFinishing);

        List<JsonObject> onServer = ContactsApi.contacts(server.store(), me);
        assertEquals(1, onServer.size());
        String id = onServer.get(0).get("contactId").getAsString();
        CBContactBean local = CBData.getContact(id);
        assertEquals("Ann", local.firstName);
        assertTrue(local.isUploaded);

        ContactNextStepsActivity next = (ContactNextStepsActivity) TestApp.next(add);
        TestApp.click(next, R.id.share_contact);
        Intent chooser = shadowOf(next).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/vcard", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.getPath().endsWith("Ann-Lee.vcf"));
        // shared again, the file is written anew: it holds one card
        TestApp.click(next, R.id.share_contact);
        String vcf = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(next.getExternalFilesDir(null), "cache/vcf/Ann-Lee.vcf").toPath()), StandardCharsets.UTF_8);
        assertEquals(vcf, 1, vcf.split("BEGIN:VCARD").length - 1);
    }

    /** Adding a contact offline: the contact is kept locally, not uploaded; the next start uploads it. */
    @Test
    public void contactAddedOfflineIsUploadedAtTheNextStart() {
        MyContactsActivity list = contactList("offline@example.com");
        network(false);
        TestApp.click(list, R.id.fab);
        TestApp.click(list, R.id.createContact);
        ContactAddActivity add = (ContactAddActivity) TestApp.next(list);
        type(add, R.id.firstname, "Ona");
        done(add);
        assertTrue(add.isFinishing());
        CBContactBean local = onlyLocal("Ona");
        assertFalse(local.isUploaded);
        assertTrue(ContactsApi.contacts(server.store(), me).isEmpty());

        network(true);
        StartApp.launch();
        TestApp.waitFor("the upload", () -> ContactsApi.contacts(server.store(), me).size() == 1);
        String id = ContactsApi.contacts(server.store(), me).get(0).get("contactId").getAsString();
        TestApp.waitFor("the server id locally", () -> CBData.getContact(id) != null);
        assertTrue(onlyLocal("Ona").isUploaded);
        assertEquals(id, onlyLocal("Ona").contactId);
    }

    /** The drawer's views (my contacts, scanned cards, all) and the search box. */
    @Test
    public void browseTheDrawerViewsAndSearch() {
        CBContactBean cara = contact("c-cara", "Cara", "Cole", null);
        cara.isScanned = true;
        MyContactsActivity list = contactList("browse@example.com", contact("c-ann", "Ann", "Archer", "ann@a.com"),
                contact("c-bob", "Bob", "Baker", null), cara);
        assertEquals("3 Total", text(list, R.id.count));

        SearchView search = (SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.search).getActionView();
        search.setIconified(false);
        search.setQuery("bak", false);
        TestApp.waitFor("the search", () -> true);
        assertEquals(Arrays.asList("Bob Baker"), rows(list));
        search.setQuery("ARCH", false);
        TestApp.waitFor("the search", () -> true);
        assertEquals(Arrays.asList("Ann Archer"), rows(list));
        search.setQuery("", false);

        list.findViewById(R.id.itemScannedCards).performClick();
        TestApp.waitFor("the scanned cards", () -> true);
        assertEquals(Arrays.asList("Cara Cole"), rows(list));
        list.findViewById(R.id.itemAllContacts).performClick();
        TestApp.waitFor("all contacts", () -> true);
        assertEquals(3, rows(list).size());

        // turned sideways: the system rebuilds the screen and restores its fragments
        list.recreate();
        TestApp.waitFor("the rebuilt list", () -> true);
    }

    /** A row opens the contact; its edit menu; a new name saved to the server. */
    @Test
    public void viewAContactAndEditIt() {
        account("edit@example.com");
        MyContactsActivity list = openContactList(seeded(contact(null, "Ann", "Archer", "ann@a.com")));
        String id = ContactsApi.contacts(server.store(), me).get(0).get("contactId").getAsString();
        click(list, "Ann Archer");
        ContactDetailActivity detail = (ContactDetailActivity) TestApp.next(list);
        assertTrue(StartApp.describe(detail).contains("ann@a.com"));

        shadowOf(detail).clickMenuItem(R.id.actionEdit);
        ContactEditActivity edit = (ContactEditActivity) TestApp.next(detail);
        type(edit, R.id.firstname, "Anna");
        done(edit);
        TestApp.waitFor("the update", edit::isFinishing);
        assertEquals("Anna", ContactsApi.contacts(server.store(), me).get(0).get("firstName").getAsString());
        assertEquals("Anna", CBData.getContact(id).firstName);
    }

    /** The FAB's select, two contacts ticked, "delete" confirmed; gone here and there. */
    @Test
    public void deleteContactsFromTheList() {
        account("delete@example.com");
        MyContactsActivity list = openContactList(seeded(contact(null, "Ann", "Archer", null),
                contact(null, "Bob", "Baker", null), contact(null, "Cid", "Cole", null)));
        select(list, R.id.actionDelete, "Ann", "Bob");
        confirm();
        TestApp.waitFor("the delete", () -> ContactsApi.contacts(server.store(), me).size() == 1);

        TestApp.waitFor("the list", () -> rows(list).equals(Arrays.asList("Cid Cole")));
        assertEquals("Cid", ContactsApi.contacts(server.store(), me).get(0).get("firstName").getAsString());
    }

    /**
     * Two contacts merged from the list: the first keeps its name and gains the other's
     * email; the other is deleted on the server and locally.
     */
    @Test
    public void mergeContactsFromTheList() {
        account("merge@example.com");
        MyContactsActivity list = openContactList(seeded(contact(null, "Ann", "Archer", "ann@a.com"),
                contact(null, "Annie", "Archer", "annie@b.com")));
        select(list, R.id.actionMerge, "Ann ", "Annie");
        confirm();
        TestApp.waitFor("the merge", () -> ContactsApi.contacts(server.store(), me).size() == 1
                && ContactsApi.contacts(server.store(), me).get(0).getAsJsonArray("emails").size() == 2);
        JsonObject kept = ContactsApi.contacts(server.store(), me).get(0);
        assertEquals("Ann", kept.get("firstName").getAsString());
        TestApp.waitFor("the list", () -> rows(list).equals(Arrays.asList("Ann Archer")));
        assertEquals(2, CBData.getContact(kept.get("contactId").getAsString()).emails.size());
    }

    /** Merging from the edit screen: its merge row, another contact picked; the picked one survives. */
    @Test
    public void mergeFromTheEditScreen() {
        account("editmerge@example.com");
        CBContactBean[] seeded = seeded(contact(null, "Ann", "Archer", "ann@a.com"),
                contact(null, "A.", "Archer", "aa@b.com"));
        MyContactsActivity list = openContactList(seeded);
        click(list, "A. Archer");
        ContactDetailActivity detail = (ContactDetailActivity) TestApp.next(list);
        shadowOf(detail).clickMenuItem(R.id.actionEdit);
        ContactEditActivity edit = (ContactEditActivity) TestApp.next(detail);
        TestApp.click(edit, R.id.merge);
        ContactMergeActivity merge = (ContactMergeActivity) TestApp.next(edit);
        ListView view = merge.getListView();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals("Ann Archer")) {
                view.performItemClick(row, i, view.getAdapter().getItemId(i));
            }
        }
        done(merge);
        shadowOf(edit).receiveResult(merge.getIntent(), shadowOf(merge).getResultCode(), shadowOf(merge).getResultIntent());
        TestApp.waitFor("the merge", () -> edit.isFinishing() && ContactsApi.contacts(server.store(), me).size() == 1
                && ContactsApi.contacts(server.store(), me).get(0).getAsJsonArray("emails").size() == 2);
        assertEquals(seeded[0].contactId, ContactsApi.contacts(server.store(), me).get(0).get("contactId").getAsString());
        assertEquals(null, CBData.getContact(seeded[1].contactId));
        Intent opened = shadowOf(edit).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), opened.getComponent().getClassName());
    }

    /**
     * A merge undone from the edit screen: its unmerge button, confirmed; the server splits the
     * contact into the two it was merged from, locally too, and the first one's detail opens.
     */
    @Test
    public void unmergeFromTheEditScreen() {
        account("unmerge@example.com");
        CBContactBean[] seeded = seeded(contact(null, "Ann", "Archer", "ann@a.com"));
        JsonObject sources = new JsonObject();
        sources.addProperty("email", me);
        sources.addProperty("contactId", seeded[0].contactId);
        sources.add("contacts", new Gson().toJsonTree(Arrays.asList(contact(null, "Ann", "Archer", "ann@a.com"),
                contact(null, "Annie", "Archer", "annie@b.com"))));
        seed("contactSources", sources);
        MyContactsActivity list = openContactList(seeded);
        click(list, "Ann Archer");
        ContactDetailActivity detail = (ContactDetailActivity) TestApp.next(list);
        shadowOf(detail).clickMenuItem(R.id.actionEdit);
        ContactEditActivity edit = (ContactEditActivity) TestApp.next(detail);
        TestApp.click(edit, R.id.unmerge);
        confirm();
        TestApp.waitFor("the unmerge", edit::isFinishing);

        List<JsonObject> onServer = ContactsApi.contacts(server.store(), me);
        assertEquals(2, onServer.size());
        assertEquals("Annie", onServer.get(1).get("firstName").getAsString());
        assertEquals(null, CBData.getContact(seeded[0].contactId));
        String first = onServer.get(0).get("contactId").getAsString();
        assertEquals("annie@b.com", CBData.getContact(onServer.get(1).get("contactId").getAsString()).emails.get(0).value);
        Intent opened = shadowOf(edit).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(CBData.getInstance().getContactLocalID(first), opened.getIntExtra(ContactDetailActivity.KEY_CONTACT_ID, -1));
    }

    /**
     * The contact list after the first import: the contact's photo the replacement serves and a
     * contact shared with the user show in the list's "All contacts" view.
     */
    @Test
    public void sharedContactsAndServedPhotosReachTheList() throws IOException {
        account("photos@example.com");
        CBContactBean ann = seeded(contact(null, "Ann", "Archer", null))[0];
        uploadPhoto(ann.contactId, Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJ"
                + "AAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="));
        JsonObject shared = new JsonObject();
        shared.addProperty("email", me);
        CBContactBean sam = contact(null, "Sam", "Shared", null);
        sam.isUploaded = false; // nothing in the shared contacts' reply says uploaded
        shared.add("contacts", new Gson().toJsonTree(Arrays.asList(sam)));
        String samId = seed("sharedContacts", shared).getAsJsonObject().getAsJsonArray("contacts").get(0)
                .getAsJsonObject().get("contactId").getAsString();
        CBPreferences.saveWelcomeComplete(false);
        StartApp.launch();
        TestApp.waitFor("the first import", () -> CBPreferences.isWelcomeComplete()
                && CBData.getContactPhoto(ann.contactId) != null && CBData.getContact(samId) != null);

        MyContactsActivity list = openContactList();
        list.findViewById(R.id.itemAllContacts).performClick();
        TestApp.waitFor("all contacts", () -> true);
        assertEquals(Arrays.asList("Ann Archer", "Sam Shared"), rows(list));
        ListView view = list.findViewById(R.id.contactList);
        ImageView photo = view.getAdapter().getView(0, null, view).findViewById(R.id.photo);
        TestApp.waitFor("the photo", () -> photo.getDrawable() instanceof BitmapDrawable);

        // Another dashboard start flushes what is pending: the shared contact is not posted as this user's own.
        TestApp.start(DashboardActivity.class);
        TestApp.waitFor("the upload pass", () -> {
            try (Cursor pending = CBData.getInstance().getPendingContacts()) {
                return pending.getCount() == 0;
            }
        });
        assertEquals(1, ContactsApi.contacts(server.store(), me).size());
    }

    /** A contact marked favourite and another archived; the drawer's views show them. */
    @Test
    public void favouriteAndArchiveContacts() {
        MyContactsActivity list = contactList("fav@example.com", contact("c-ann", "Ann", "Archer", null),
                contact("c-bob", "Bob", "Baker", null));
        select(list, R.id.actionFavorite, "Ann");
        TestApp.waitFor("the favourite", () -> serverGroup(CBPreferences.getGroupFavoriteId()).contacts.contains("c-ann"));
        select(list, R.id.actionArchive, "Bob");
        TestApp.waitFor("the archive", () -> serverGroup(CBPreferences.getGroupArchiveId()).contacts.contains("c-bob"));

        list.findViewById(R.id.itemArchive).performClick();
        TestApp.waitFor("the archive view", () -> rows(list).equals(Arrays.asList("Bob Baker")));
        assertEquals(Arrays.asList("c-ann"), CBData.getInstance().getContactIdsByGroupId(CBPreferences.getGroupFavoriteId()));
    }

    /** Deleting from the edit screen: its delete row, confirmed; the contact leaves both stores. */
    @Test
    public void deleteAContactFromItsEditScreen() {
        account("editdel@example.com");
        CBContactBean[] seeded = seeded(contact(null, "Ann", "Archer", null), contact(null, "Bob", "Baker", null));
        MyContactsActivity list = openContactList(seeded);
        click(list, "Bob Baker");
        ContactDetailActivity detail = (ContactDetailActivity) TestApp.next(list);
        shadowOf(detail).clickMenuItem(R.id.actionEdit);
        ContactEditActivity edit = (ContactEditActivity) TestApp.next(detail);
        deleteRow(edit.findViewById(R.id.scroll_content)).performClick();
        confirm();
        TestApp.waitFor("the delete", edit::isFinishing);
        assertEquals(1, ContactsApi.contacts(server.store(), me).size());
        assertEquals(null, CBData.getContact(seeded[1].contactId));
    }

    /** The dashboard's own-card panel: create the card, edit it, share it as a vCard. */
    @Test
    public void createEditAndShareMyCard() throws IOException {
        account("me@example.com");
        DashboardActivity dashboard = (DashboardActivity) StartApp.launch();
        View panel = dashboard.getFragmentManager().findFragmentByTag("personal_information").getView();
        panel.findViewById(R.id.create_sharable_card_button).performClick();
        MyContactActivity create = (MyContactActivity) TestApp.next(dashboard);
        type(create, R.id.firstname, "Mia");
        type(create, R.id.lastname, "Moss");
        addJob(create, "Chef", "Bistro");
        done(create);
        TestApp.waitFor("the card to be sent", create::isFinishing);
        JsonObject card = ContactsApi.contacts(server.store(), me).get(0);
        assertTrue(card.get("iAmMe").getAsBoolean());
        assertEquals("me@example.com", card.getAsJsonArray("emails").get(0).getAsJsonObject().get("value").getAsString());
        assertEquals("Mia", CBData.getMyContact().firstName);

        shadowOf(dashboard).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        TestApp.waitFor("the panel", () -> true);
        panel.findViewById(R.id.edit_contact_button).performClick();
        MyContactActivity edit = (MyContactActivity) TestApp.next(dashboard);
        type(edit, R.id.firstname, "Maya");
        done(edit);
        TestApp.waitFor("the update", edit::isFinishing);
        assertEquals("Maya", ContactsApi.contacts(server.store(), me).get(0).get("firstName").getAsString());
        assertEquals("Maya", CBData.getMyContact().firstName);
        // a birthday synced from another device without its year
        CBContactBean mine = CBData.getMyContact();
        mine.profile = new CBProfileBean();
        mine.profile.birthMonth = 3;
        mine.profile.birthDay = 14;
        CBDataManager.INSTANCE.loadContactsToDB(Arrays.asList(mine));

        shadowOf(dashboard).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        TestApp.waitFor("the panel", () -> true);
        panel.findViewById(R.id.share_contact_button).performClick();
        Intent share = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/vcard", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.getPath().endsWith("Maya-Moss.vcf"));
        String vcf = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(dashboard.getExternalFilesDir(null), "cache/vcf/Maya-Moss.vcf").toPath()), StandardCharsets.UTF_8);
        assertTrue(vcf, vcf.contains("BDAY:--0314"));
    }

    // ------------------------------------------------------------------ helpers

    private void account(String email) {
        me = email;
        Store.UserAccount user = server.store().user(email);
        if (user == null) {
            user = server.createUser(email, "secret12");
        }
        Store.Token t = server.store().issueToken(user);
        CBTokenBean token = new CBTokenBean();
        token.value = t.value;
        token.createdOn = Store.DATE.format(t.createdOn);
        token.expiresOn = Store.DATE.format(t.expiresOn);
        CBAccountManager.loginSuccess(token, email, "secret12");
        CBPreferences.saveWelcomeComplete(true);
    }

    /** Logs in as the given user with these contacts stored locally and opens the contact list. */
    private MyContactsActivity contactList(String email, CBContactBean... contacts) {
        account(email);
        return openContactList(contacts);
    }

    /** Stores the contacts locally, starts the app and opens the list from the all-contacts bubble. */
    private MyContactsActivity openContactList(CBContactBean... contacts) {
        CBDataManager.INSTANCE.loadContactsToDB(Arrays.asList(contacts));
        DashboardActivity dashboard = (DashboardActivity) StartApp.launch();
        TestApp.waitFor("the groups", () -> !CBPreferences.getGroupFavoriteId().isEmpty()
                && !CBPreferences.getGroupArchiveId().isEmpty());
        dashboard.pager.setCurrentItem(DashboardActivity.PAGE_MY_CONTACTS, false);
        for (Fragment f : dashboard.getFragmentManager().getFragments()) {
            if (f instanceof DashboardAllContactsFragment) {
                f.getView().findViewById(R.id.dashboard_button).performClick();
            }
        }
        return (MyContactsActivity) TestApp.next(dashboard);
    }

    /** Contacts the user already has on the server (uploaded from another device), with their ids. */
    private CBContactBean[] seeded(CBContactBean... contacts) {
        Gson gson = new Gson();
        JsonObject body = new JsonObject();
        body.addProperty("email", me);
        body.add("contacts", gson.toJsonTree(contacts));
        JsonArray out = seed("contacts", body).getAsJsonObject().getAsJsonArray("contacts");
        for (int i = 0; i < contacts.length; i++) {
            contacts[i].contactId = out.get(i).getAsJsonObject().get("contactId").getAsString();
            contacts[i].isUploaded = true;
        }
        return contacts;
    }

    private JsonElement seed(String area, JsonObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/__seed/" + area).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            assertEquals(200, c.getResponseCode());
            return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A photo upload from another device: the contact's profile photo, stored by the replacement. */
    private void uploadPhoto(String contactId, byte[] png) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/contacts/" + contactId
                + "/photo?imageType=ProfileImage").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "CB-API " + server.store().issueToken(server.store().user(me)).value);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        c.getOutputStream().write("--b\r\nContent-Disposition: form-data; name=\"file\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        c.getOutputStream().write(png);
        c.getOutputStream().write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    private GroupsApi.Group serverGroup(String groupId) {
        synchronized (server.store()) {
            GroupsApi.Group group = GroupsApi.groups(server.store()).byId.get(groupId);
            assertNotNull("no group " + groupId, group);
            return group;
        }
    }

    private static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The only local contact with that first name. */
    private static CBContactBean onlyLocal(String firstName) {
        Cursor c = CBData.getInstance().searchContacts(firstName);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return CBData.getContact(c.getInt(c.getColumnIndex("_id")));
        } finally {
            c.close();
        }
    }

    /** The list's row titles. */
    private static List<String> rows(MyContactsActivity list) {
        ListView view = list.findViewById(R.id.contactList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            titles.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static void click(MyContactsActivity list, String title) {
        ListView view = list.findViewById(R.id.contactList);
        int i = rows(list).indexOf(title);
        assertTrue("no row " + title, i >= 0);
        view.performItemClick(view.getAdapter().getView(i, null, view), i, view.getAdapter().getItemId(i));
        TestApp.waitFor("the click", () -> true);
    }

    /** The FAB's select: the contacts ticked, an option of the "more" menu chosen, back on the list. */
    private static void select(MyContactsActivity list, int option, String... titles) {
        TestApp.click(list, R.id.fab);
        TestApp.click(list, R.id.selectContacts);
        ContactSelectionActivity select = (ContactSelectionActivity) TestApp.next(list);
        ListView view = select.findViewById(R.id.listView);
        for (String title : titles) {
            boolean found = false;
            for (int i = 0; i < view.getAdapter().getCount() && !found; i++) {
                View row = view.getAdapter().getView(i, null, view);
                if (((TextView) row.findViewById(R.id.title)).getText().toString().startsWith(title)) {
                    view.performItemClick(row, i, view.getAdapter().getItemId(i));
                    found = true;
                }
            }
            assertTrue("no row " + title, found);
        }
        TestApp.click(select, R.id.more);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(option));
        assertTrue(select.isFinishing());
        shadowOf(list).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        TestApp.waitFor("the result", () -> true);
    }

    /** The first "add new" row of the form (the job section), filled in. */
    private static void addJob(Activity activity, String title, String company) {
        ViewGroup rows = activity.findViewById(R.id.scroll_content);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View add = rows.getChildAt(i).findViewById(R.id.addnew);
            if (add != null) {
                add.performClick();
                TestApp.waitFor("the job row", () -> true);
                View job = rows.getChildAt(i);
                ((EditText) job.findViewById(R.id.title)).setText(title);
                ((EditText) job.findViewById(R.id.edittext)).setText(company);
                return;
            }
        }
        throw new AssertionError("no add row");
    }

    /** The edit screen's "delete contact" row (the rows' own delete buttons share its id). */
    private static View deleteRow(ViewGroup rows) {
        for (int i = rows.getChildCount() - 1; i >= 0; i--) {
            View delete = rows.getChildAt(i).findViewById(R.id.delete);
            if (delete instanceof android.widget.Button) {
                return delete;
            }
        }
        throw new AssertionError("no delete row");
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("the dialog's action", () -> true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static CBContactBean contact(String id, String first, String last, String email) {
        CBContactBean c = new CBContactBean();
        c.contactId = id;
        c.firstName = first;
        c.lastName = last;
        c.isUploaded = true;
        if (email != null) {
            CBEmailBean e = new CBEmailBean();
            e.value = email;
            e.type = "work";
            c.emails.add(e);
        }
        return c;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The action bar's done button of the add and edit screens. */
    private static void done(Activity activity) {
        activity.getActionBar().getCustomView().findViewById(R.id.custom_done_button).performClick();
        TestApp.waitFor("done", () -> true);
    }
}
