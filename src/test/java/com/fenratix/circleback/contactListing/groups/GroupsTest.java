package com.fenratix.circleback.contactListing.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenratix.circleback.DashboardActivity;
import com.fenratix.circleback.MyGroupActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.StartApp;
import com.fenratix.circleback.TestApp;
import com.fenratix.circleback.bean.CBTokenBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.groups.GroupBean;
import com.fenratix.circleback.contactListing.MyContactsActivity;
import com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel;
import com.fenratix.circleback.contactListing.drawer.DrawerListAdapter;
import com.fenratix.circleback.contactListing.groups.share.AddMemberActivity;
import com.fenratix.circleback.contactListing.groups.share.GroupInvitationsActivity;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.fragment.DashboardAllContactsFragment;
import com.fenratix.circleback.util.CBPreferences;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import backend.GroupsApi;
import backend.Store;

/**
 * The group jobs from the contact list's drawer and buttons, against the backend
 * replacement: the screens are driven as a user would, the server's and the local state checked.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private BackendServer server;
    private String me;

    @Before
    public void setUp() {
        TestApp.reset();
        server = TestApp.backend();
        // A device creates the manifest's providers at start; Robolectric leaves Picasso's to us.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    // ------------------------------------------------------------------ jobs

    /** The drawer's "create group", name and colour, pick members, back on the group's list. */
    @Test
    public void createGroupFromTheDrawer() {
        MyContactsActivity list = contactList("create@example.com", contact("c-ann", "Ann", "Archer", null),
                contact("c-bob", "Bob", "Baker", null));

        TestApp.click(list, R.id.createGroup);
        CreateGroupActivity create = (CreateGroupActivity) TestApp.next(list);
        type(create, R.id.edit, "Clients");
        ((ViewGroup) create.findViewById(R.id.colors)).getChildAt(1).performClick();
        TestApp.click(create, R.id.save);
        ContactSelectionActivity select = (ContactSelectionActivity) TestApp.next(create);
        check(select, "Ann");
        TestApp.click(select, R.id.done);
        TestApp.waitFor("the group's members to be sent", select::isFinishing);

        GroupsApi.Group group = serverGroup("Clients");
        assertEquals(color(1), group.metaInformation.get(0).getAsJsonObject().get("value").getAsString());
        assertEquals(Arrays.asList("c-ann"), new ArrayList<>(group.contacts));
        assertEquals(Arrays.asList("c-ann"), CBData.getInstance().getContactIdsByGroupId(group.groupId));

        handBack(select, create);
        handBack(create, list);
        assertEquals("Clients", ((TextView) list.findViewById(R.id.title)).getText().toString());
        assertTrue(drawerTitles(list).contains("Clients"));
    }

    /** Creating a group offline: it gets a local id, and the next start uploads it with its member. */
    @Test
    public void groupMadeOfflineIsUploadedAtTheNextStart() {
        MyContactsActivity list = contactList("offline@example.com", contact("c-ann", "Ann", "Archer", null));
        network(false);
        TestApp.click(list, R.id.createGroup);
        CreateGroupActivity create = (CreateGroupActivity) TestApp.next(list);
        type(create, R.id.edit, "Trip");
        ((ViewGroup) create.findViewById(R.id.colors)).getChildAt(0).performClick();
        TestApp.click(create, R.id.save);
        ContactSelectionActivity select = (ContactSelectionActivity) TestApp.next(create);
        check(select, "Ann");
        TestApp.click(select, R.id.done);

        GroupBean local = localGroup("Trip");
        assertFalse(local.isUploaded);
        assertEquals(Arrays.asList("c-ann"), CBData.getInstance().getContactIdsByGroupIdNotUploaded(local.groupId));
        assertEquals(null, GroupsApi.groups(server.store()).named(Store.key(me), "Trip"));

        network(true);
        StartApp.launch();
        TestApp.waitFor("the group's upload", () -> !localGroup("Trip").groupId.equals(local.groupId));
        GroupsApi.Group uploaded = serverGroup("Trip");
        assertEquals(Arrays.asList("c-ann"), new ArrayList<>(uploaded.contacts));
        assertEquals(uploaded.groupId, localGroup("Trip").groupId);
        TestApp.waitFor("its members", () -> CBData.getInstance().getContactIdsByGroupId(uploaded.groupId).size() == 1);
    }

    /** Renaming a server's group offline: the next start sends the new name under the group's own id. */
    @Test
    public void groupRenamedOfflineIsUpdatedAtTheNextStart() {
        seed("{\"owner\":\"renamer@example.com\",\"name\":\"Work\",\"color\":\"" + color(0) + "\"}");
        MyContactsActivity list = contactList("renamer@example.com");
        String workId = serverGroup("Work").groupId;
        network(false);
        rowTitled(list.findViewById(R.id.groups), "Work").findViewById(R.id.settings).performClick();
        GroupSettingsActivity settings = (GroupSettingsActivity) TestApp.next(list);
        type(settings, R.id.edit, "Work Team");
        TestApp.click(settings, R.id.save);
        TestApp.waitFor("the group to be saved", settings::isFinishing);
        assertFalse(localGroup("Work Team").isUploaded);

        network(true);
        StartApp.launch();
        TestApp.waitFor("the new name on the server", () -> GroupsApi.groups(server.store()).named(Store.key(me), "Work Team") != null);
        assertEquals(workId, serverGroup("Work Team").groupId);
        assertEquals(null, GroupsApi.groups(server.store()).named(Store.key(me), "Work"));
        assertEquals(3, GroupsApi.groups(server.store()).visibleTo(Store.key(me)).size());
    }

    /** Add contacts to a group through AddToGroupActivity, remove them inside the group. */
    @Test
    public void addContactsToAGroupAndRemoveThem() {
        seed("{\"owner\":\"team@example.com\",\"name\":\"Team\",\"contacts\":[{\"contactId\":\"c-ann\"}]}");
        MyContactsActivity list = contactList("team@example.com", contact("c-ann", "Ann", "Archer", null),
                contact("c-bob", "Bob", "Baker", null));
        TestApp.waitFor("the group's members", () -> localGroup("Team").contactCount == 1);

        TestApp.click(list, R.id.fab);
        TestApp.click(list, R.id.selectContacts);
        ContactSelectionActivity select = (ContactSelectionActivity) TestApp.next(list);
        check(select, "Bob");
        TestApp.click(select, R.id.textOptional);
        AddToGroupActivity addTo = (AddToGroupActivity) TestApp.next(select);
        rowTitled(addTo.findViewById(R.id.groupsContainer), "Team").performClick();
        handBack(addTo, select);
        TestApp.waitFor("the contacts to be added", select::isFinishing);
        assertEquals(Arrays.asList("c-ann", "c-bob"), new ArrayList<>(serverGroup("Team").contacts));
        handBack(select, list);

        rowTitled(list.findViewById(R.id.groups), "Team").performClick();
        TestApp.click(list, R.id.fab);
        TestApp.click(list, R.id.selectContacts);
        select = (ContactSelectionActivity) TestApp.next(list);
        assertEquals("Remove from group", ((TextView) select.findViewById(R.id.textOptional)).getText().toString());
        check(select, "Ann");
        TestApp.click(select, R.id.textOptional);
        TestApp.waitFor("the contact to be removed", select::isFinishing);
        String teamId = serverGroup("Team").groupId;
        assertEquals(Arrays.asList("c-bob"), new ArrayList<>(serverGroup("Team").contacts));
        assertEquals(Arrays.asList("c-bob"), CBData.getInstance().getContactIdsByGroupId(teamId));
    }

    /** Rename and recolour a group from the drawer's gear, then delete it. */
    @Test
    public void renameRecolourAndDeleteAGroup() {
        seed("{\"owner\":\"settings@example.com\",\"name\":\"Work\",\"color\":\"" + color(0) + "\"}");
        MyContactsActivity list = contactList("settings@example.com");

        rowTitled(list.findViewById(R.id.groups), "Work").findViewById(R.id.settings).performClick();
        GroupSettingsActivity settings = (GroupSettingsActivity) TestApp.next(list);
        type(settings, R.id.edit, "Work Team");
        ((ViewGroup) settings.findViewById(R.id.colors)).getChildAt(2).performClick();
        TestApp.click(settings, R.id.save);
        TestApp.waitFor("the group to be saved", settings::isFinishing);
        GroupsApi.Group work = serverGroup("Work Team");
        assertEquals(color(2), work.metaInformation.get(0).getAsJsonObject().get("value").getAsString());
        assertEquals(color(2), CBData.getInstance().getGroupById(work.groupId).metaInformation.get(0).value);
        handBack(settings, list);
        assertTrue(drawerTitles(list).contains("Work Team"));

        rowTitled(list.findViewById(R.id.groups), "Work Team").findViewById(R.id.settings).performClick();
        settings = (GroupSettingsActivity) TestApp.next(list);
        TestApp.click(settings, R.id.deleteGroup);
        confirm();
        TestApp.waitFor("the group to be deleted", settings::isFinishing);
        assertEquals(null, GroupsApi.groups(server.store()).byId.get(work.groupId));
        assertEquals(null, CBData.getInstance().getGroupById(work.groupId));
        handBack(settings, list);
        assertFalse(drawerTitles(list).contains("Work Team"));
    }

    /** Invite a member by email from the group's settings, then revoke them. */
    @Test
    public void inviteAMemberByEmailAndRevokeThem() {
        seed("{\"owner\":\"owner@example.com\",\"name\":\"Team\",\"color\":\"" + color(0) + "\"}");
        MyContactsActivity list = contactList("owner@example.com");
        rowTitled(list.findViewById(R.id.groups), "Team").findViewById(R.id.settings).performClick();
        GroupSettingsActivity settings = (GroupSettingsActivity) TestApp.next(list);

        TestApp.click(settings, R.id.addMember);
        AddMemberActivity add = (AddMemberActivity) TestApp.next(settings);
        TestApp.click(add, R.id.addRecipient);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("zoe@example.com");
        dialog.findViewById(R.id.addEmail).performClick();
        TestApp.click(add, R.id.submit);
        TestApp.waitFor("the invitation", add::isFinishing);
        GroupsApi.Group team = serverGroup("Team");
        assertEquals(GroupsApi.SHARE_PENDING, team.shares.get("zoe@example.com").status);
        handBack(add, settings);

        View zoe = rowTitled(settings.findViewById(R.id.contacts), "zoe@example.com");
        zoe.findViewById(R.id.remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.addEmail).performClick();
        TestApp.waitFor("the revocation", () -> CBData.getInstance().getGroupMembers(team.groupId).stream()
                .noneMatch(m -> m.email.equals("zoe@example.com")));
        assertFalse(serverGroup("Team").shares.containsKey("zoe@example.com"));
    }

    /**
     * The drawer's invitations: one rejected, one accepted; the accepted group, shared by
     * its owner, comes into the drawer with its members.
     */
    @Test
    public void answerGroupInvitations() {
        seed("[{\"owner\":\"bob@example.com\",\"name\":\"Chess\",\"invites\":[\"guest@example.com\"]},"
                + "{\"owner\":\"bob@example.com\",\"name\":\"Book club\",\"invites\":[\"guest@example.com\"],"
                + "\"contacts\":[{\"contactId\":\"s-sam\",\"firstName\":\"Sam\"}]}]");
        MyContactsActivity list = contactList("guest@example.com");
        TestApp.click(list, R.id.inviteGroup);
        GroupInvitationsActivity invitations = (GroupInvitationsActivity) TestApp.next(list);
        TestApp.waitFor("the invitations", () -> ((ViewGroup) invitations.findViewById(R.id.items)).getChildCount() == 2);

        rowTitled(invitations.findViewById(R.id.items), "Chess").performClick();
        TestApp.waitFor("the invitation", () -> invitations.findViewById(R.id.reject) != null);
        TestApp.click(invitations, R.id.reject);
        TestApp.waitFor("the list without it", () -> ((ViewGroup) invitations.findViewById(R.id.items)).getChildCount() == 1);
        rowTitled(invitations.findViewById(R.id.items), "Book club").performClick();
        TestApp.waitFor("the invitation", () -> invitations.findViewById(R.id.accept) != null);
        TestApp.click(invitations, R.id.accept);
        TestApp.waitFor("the shared group", () -> CBData.getInstance().getGroupIdByName("Book club").length() > 0);

        synchronized (server.store()) {
            GroupsApi.Groups all = GroupsApi.groups(server.store());
            assertFalse(all.named("bob@example.com", "Chess").shares.containsKey("guest@example.com"));
            assertEquals(GroupsApi.SHARE_ACCEPTED, all.named("bob@example.com", "Book club").shares.get("guest@example.com").status);
        }
        GroupBean club = localGroup("Book club");
        assertTrue(club.isShared);
        TestApp.waitFor("its members", () -> CBData.getInstance().getContactIdsByGroupId(club.groupId).contains("s-sam"));
        TestApp.click(invitations, R.id.cancel);
        handBack(invitations, list);
        assertTrue(drawerTitles(list).contains("Book club"));
    }

    /** The group list: search, open a group's contacts, share it with a contact's email. */
    @Test
    public void groupListSearchOpenAndShareWithAContact() {
        seed("[{\"owner\":\"list@example.com\",\"name\":\"Alpha\",\"contacts\":[{\"contactId\":\"c-ann\"}]},"
                + "{\"owner\":\"list@example.com\",\"name\":\"Beta\"}]");
        contactList("list@example.com", contact("c-ann", "Ann", "Archer", "ann@example.com"),
                contact("c-bob", "Bob", "Baker", null));
        TestApp.waitFor("the group's members", () -> localGroup("Alpha").contactCount == 1);
        MyGroupActivity groups = TestApp.start(MyGroupActivity.class);
        RecyclerView rows = groups.findViewById(R.id.defaultGroups);

        SearchView search = (SearchView) shadowOf(groups).getOptionsMenu().findItem(R.id.search).getActionView();
        search.setQuery("al", false);
        TestApp.waitFor("the filtered list", () -> rows.getAdapter().getItemCount() == 1);
        rowTitled(rows, "Alpha").performClick();
        MyContactsActivity alpha = (MyContactsActivity) TestApp.next(groups);
        assertEquals("Alpha", ((TextView) alpha.findViewById(R.id.title)).getText().toString());
        assertEquals("1 Total", ((TextView) alpha.findViewById(R.id.count)).getText().toString());
        assertTrue(shadowOf(alpha).getOptionsMenu().findItem(R.id.share).isVisible());

        rowTitled(rows, "Alpha").findViewById(R.id.share_group).performClick();
        TestApp.waitFor("the share sheet", () -> groups.getSupportFragmentManager().findFragmentByTag("SHARE_GROUP") != null);
        View sheet = groups.getSupportFragmentManager().findFragmentByTag("SHARE_GROUP").getView();
        sheet.findViewById(R.id.tv_selected_members).performClick();
        ContactSelectionActivity select = (ContactSelectionActivity) TestApp.next(groups);
        check(select, "Ann");
        TestApp.click(select, R.id.textOptional);
        TestApp.waitFor("the share", select::isFinishing);
        assertEquals(GroupsApi.SHARE_PENDING, serverGroup("Alpha").shares.get("ann@example.com").status);
    }

    /** Sharing with everyone preselects the group's contacts; one unchecked before sharing is not invited. */
    @Test
    public void shareWithEveryoneInvitesOnlyTheContactsLeftChecked() {
        seed("{\"owner\":\"all@example.com\",\"name\":\"Alpha\",\"contacts\":[{\"contactId\":\"c-ann\"},{\"contactId\":\"c-bob\"}]}");
        contactList("all@example.com", contact("c-ann", "Ann", "Archer", "ann@example.com"),
                contact("c-bob", "Bob", "Baker", "bob@example.com"));
        TestApp.waitFor("the group's members", () -> localGroup("Alpha").contactCount == 2);
        MyGroupActivity groups = TestApp.start(MyGroupActivity.class);

        rowTitled(groups.findViewById(R.id.defaultGroups), "Alpha").findViewById(R.id.share_group).performClick();
        TestApp.waitFor("the share sheet", () -> groups.getSupportFragmentManager().findFragmentByTag("SHARE_GROUP") != null);
        groups.getSupportFragmentManager().findFragmentByTag("SHARE_GROUP").getView().findViewById(R.id.tv_everyone_group).performClick();
        ContactSelectionActivity select = (ContactSelectionActivity) TestApp.next(groups);
        assertEquals("2 Selected", ((TextView) select.findViewById(R.id.count)).getText().toString());
        check(select, "Bob");
        TestApp.click(select, R.id.textOptional);
        TestApp.waitFor("the share", select::isFinishing);
        assertEquals(Arrays.asList("ann@example.com"), new ArrayList<>(serverGroup("Alpha").shares.keySet()));
    }

    // ------------------------------------------------------------------ rules

    /**
     * CreateGroupActivity refuses an empty name, a missing colour, a name already used (any case)
     * and the names of the built-in lists (trimmed, any case); nothing reaches the server.
     */
    @Test
    public void groupNamesThatAreMissingOrTakenAreRefused() {
        seed("{\"owner\":\"names@example.com\",\"name\":\"Clients\"}");
        MyContactsActivity list = contactList("names@example.com");
        TestApp.click(list, R.id.createGroup);
        CreateGroupActivity create = (CreateGroupActivity) TestApp.next(list);

        TestApp.click(create, R.id.save);
        assertEquals("Please Enter Group Name", ShadowToast.getTextOfLatestToast());
        type(create, R.id.edit, "Friends");
        TestApp.click(create, R.id.save);
        assertEquals("Please Select a label color.", ShadowToast.getTextOfLatestToast());
        ((ViewGroup) create.findViewById(R.id.colors)).getChildAt(0).performClick();
        for (String taken : new String[]{"clients", "Favorites", " archive ", "My Contacts", "all contacts"}) {
            ShadowToast.reset();
            type(create, R.id.edit, taken);
            TestApp.click(create, R.id.save);
            assertEquals(taken, "Group with this name already exist.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(null, shadowOf(create).getNextStartedActivity());
        assertEquals(3, GroupsApi.groups(server.store()).visibleTo(Store.key(me)).size());
    }

    /**
     * The default groups are made on the server once, at the first start, their ids kept for the
     * favourite and archive helpers, and they stay out of the lists of the user's own groups.
     */
    @Test
    public void defaultGroupsAreKeptApartFromTheUsersGroups() {
        seed("{\"owner\":\"defaults@example.com\",\"name\":\"Clients\"}");
        MyContactsActivity list = contactList("defaults@example.com", contact("c-ann", "Ann", "Archer", null));

        GroupsApi.Group favorites = serverGroup("Favorites");
        GroupsApi.Group archive = serverGroup("Archive");
        assertEquals("defaultusergroup", favorites.type);
        assertEquals("defaultusergroup", archive.type);
        assertEquals(favorites.groupId, CBPreferences.getGroupFavoriteId());
        assertEquals(archive.groupId, CBPreferences.getGroupArchiveId());
        assertEquals(Arrays.asList("My Contacts", "Favorites", "Clients"), drawerTitles(list));

        TestApp.click(list, R.id.fab);
        TestApp.click(list, R.id.selectContacts);
        ContactSelectionActivity select = (ContactSelectionActivity) TestApp.next(list);
        check(select, "Ann");
        TestApp.click(select, R.id.textOptional);
        AddToGroupActivity addTo = (AddToGroupActivity) TestApp.next(select);
        ViewGroup shown = addTo.findViewById(R.id.groupsContainer);
        assertEquals(1, shown.getChildCount());
        rowTitled(shown, "Clients");
        assertEquals(0, ((ViewGroup) addTo.findViewById(R.id.moreGroupsContainer)).getChildCount());
    }

    /** A group left (shared with the user) or deleted elsewhere by its owner leaves the drawer. */
    @Test
    public void leftOrDeletedGroupsLeaveTheDrawer() {
        seed("{\"owner\":\"dan@example.com\",\"name\":\"Poker\",\"invites\":[\"leaver@example.com\"]}");
        seed("{\"owner\":\"leaver@example.com\",\"name\":\"Old\"}");
        synchronized (server.store()) {
            GroupsApi.groups(server.store()).named("dan@example.com", "Poker").shares.get("leaver@example.com").status =
                    GroupsApi.SHARE_ACCEPTED;
        }
        MyContactsActivity list = contactList("leaver@example.com");
        assertTrue(drawerTitles(list).containsAll(Arrays.asList("Poker", "Old")));

        rowTitled(list.findViewById(R.id.groups), "Poker").performClick();
        TestApp.click(list, R.id.fab);
        TestApp.click(list, R.id.groupSettings);
        GroupSettingsActivity settings = (GroupSettingsActivity) TestApp.next(list);
        TestApp.click(settings, R.id.leaveGroup);
        confirm();
        TestApp.waitFor("leaving the group", settings::isFinishing);
        assertFalse(GroupsApi.groups(server.store()).named("dan@example.com", "Poker").shares.containsKey("leaver@example.com"));
        handBack(settings, list);
        assertFalse(drawerTitles(list).contains("Poker"));

        synchronized (server.store()) {
            GroupsApi.groups(server.store()).byId.remove(serverGroup("Old").groupId);
        }
        list = openContactList();
        assertFalse(drawerTitles(list).contains("Old"));
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in a new account with these contacts in the local store, starts the app, opens the contact list. */
    private MyContactsActivity contactList(String email, CBContactBean... contacts) {
        me = email;
        Store.UserAccount user = server.store().user(email); // made by a seed when it owns seeded groups
        if (user == null) {
            user = server.createUser(email, "secret12");
        }
        server.store().setPassword(user, "secret12");
        Store.Token t = server.store().issueToken(user);
        CBTokenBean token = new CBTokenBean();
        token.value = t.value;
        token.createdOn = Store.DATE.format(t.createdOn);
        token.expiresOn = Store.DATE.format(t.expiresOn);
        CBAccountManager.loginSuccess(token, email, "secret12");
        CBPreferences.saveWelcomeComplete(true);
        CBDataManager.INSTANCE.loadContactsToDB(Arrays.asList(contacts));

        return openContactList();
    }

    /** Starts the app, waits for its groups to come in, opens the contact list from the dashboard. */
    private MyContactsActivity openContactList() {
        DashboardActivity dashboard = (DashboardActivity) StartApp.launch();
        TestApp.waitFor("the groups", () -> !CBPreferences.getGroupFavoriteId().isEmpty()
                && !CBPreferences.getGroupArchiveId().isEmpty() && serverGroupsAreLocal());
        dashboard.pager.setCurrentItem(DashboardActivity.PAGE_MY_CONTACTS, false);
        for (Fragment f : dashboard.getFragmentManager().getFragments()) {
            if (f instanceof DashboardAllContactsFragment) {
                f.getView().findViewById(R.id.dashboard_button).performClick();
            }
        }
        return (MyContactsActivity) TestApp.next(dashboard);
    }

    private static String color(int i) {
        return org.robolectric.RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.colors)[i];
    }

    private static void network(boolean on) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
                true, android.net.NetworkInfo.State.CONNECTED) : null;
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** What the real service gathers elsewhere (groups made on the web, other users' invitations). */
    private com.google.gson.JsonElement seed(String json) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL(server.url() + "/__seed/groups").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            assertEquals(200, c.getResponseCode());
            return com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(c.getInputStream(),
                    java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static GroupBean localGroup(String name) {
        for (GroupBean g : CBData.getInstance().getAllGroups()) {
            if (g.name.equals(name)) {
                return g;
            }
        }
        throw new AssertionError("no local group " + name);
    }

    /** Clicks the positive button of the alert dialog shown last. */
    private static void confirm() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("the dialog's action", () -> true);
    }

    /** The child row of a list (RecyclerView or plain ViewGroup) showing this text. */
    private static View rowTitled(ViewGroup rows, String text) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, rows.getMeasuredWidth(), Math.max(rows.getMeasuredHeight(), 4000));
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (shows(rows.getChildAt(i), text)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the local store holds exactly the groups the server shows this user. */
    private boolean serverGroupsAreLocal() {
        java.util.Set<String> local = new java.util.HashSet<>();
        for (GroupBean g : CBData.getInstance().getAllGroups()) {
            local.add(g.groupId);
        }
        java.util.Set<String> remote = new java.util.HashSet<>();
        synchronized (server.store()) {
            for (GroupsApi.Group g : GroupsApi.groups(server.store()).visibleTo(Store.key(me))) {
                remote.add(g.groupId);
            }
        }
        return local.equals(remote);
    }

    private static CBContactBean contact(String id, String first, String last, String email) {
        CBContactBean c = new CBContactBean();
        c.contactId = id;
        c.firstName = first;
        c.lastName = last;
        if (email != null) {
            CBEmailBean e = new CBEmailBean();
            e.value = email;
            e.type = "work";
            c.emails.add(e);
        }
        return c;
    }

    private GroupsApi.Group serverGroup(String name) {
        synchronized (server.store()) {
            GroupsApi.Group g = GroupsApi.groups(server.store()).named(Store.key(me), name);
            assertNotNull("no group " + name + " on the server", g);
            return g;
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the row of the contact selection list whose title starts with this text. */
    private static void check(ContactSelectionActivity select, String title) {
        ListView list = select.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().startsWith(title)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Hands the finished child's result to the activity that started it for a result. */
    private static void handBack(Activity child, Activity parent) {
        assertTrue(child.getClass().getSimpleName() + " has not finished", child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        TestApp.waitFor("the result to be handled", () -> true);
    }

    private static List<String> drawerTitles(MyContactsActivity list) {
        RecyclerView groups = list.findViewById(R.id.groups);
        List<String> titles = new ArrayList<>();
        for (DrawerItemViewModel item : ((DrawerListAdapter) groups.getAdapter()).getCurrentList()) {
            titles.add(item.title);
        }
        return titles;
    }
}
