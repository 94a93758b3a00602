package com.fenratix.circleback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.fenratix.circleback.bean.CBDupeSuggestionBean;
import com.fenratix.circleback.bean.CBTokenBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.fragment.DashboardDupsFragment;
import com.fenratix.circleback.fragment.DashboardMissingFragment;
import com.fenratix.circleback.fragment.DashboardUpdatesFragment;
import com.fenratix.circleback.fragment.MissingAllInformationFragment;
import com.fenratix.circleback.util.CBPreferences;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import backend.Store;

/**
 * The data-quality jobs from the dashboard's bubbles on seeded contacts: suggested and
 * auto-merged duplicates, missing information, contact updates and the update emails.
 */
@RunWith(RobolectricTestRunner.class)
public class DataQualityTest {

    private BackendServer server;

    @Before
    public void setUp() {
        TestApp.reset();
        server = TestApp.backend();
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(device.DeviceContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
    }

    /** The duplicates bubble shows the help once, a set opens, ignoring it hides it for good. */
    @Test
    public void ignoreASuggestedDuplicateSet() {
        DashboardActivity dashboard = dashboard("dupes@example.com",
                contact("a1", "John", "Smith", "john@a.com", "111", null),
                contact("a2", "john", "SMITH", "js@b.com", "222", null),
                contact("z1", "Zed", "Ray", "zed@x.com", "999", null));
        Activity duplicates = openBubble(dashboard, DashboardActivity.PAGE_DUPLICATES, DashboardDupsFragment.class);
        assertTrue(duplicates instanceof DuplicatesActivity);
        Intent help = shadowOf(duplicates).getNextStartedActivity();
        assertEquals(HelpOverlayActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(2, help.getIntExtra(HelpOverlayActivity.KEY_HELP, 0));
        StartApp.start(help);
        assertTrue(CBPreferences.isDupeHelpSeen());

        ListView sets = duplicates.findViewById(R.id.list);
        assertEquals(1, sets.getAdapter().getCount());
        shadowOf(sets).performItemClick(0);
        DuplicateSuggestedActivity set = (DuplicateSuggestedActivity) TestApp.next(duplicates);
        TestApp.click(set, R.id.buttonOneText);
        assertTrue(set.isFinishing());
        assertEquals(List.of(), groupIds(CBDataManager.INSTANCE.getDuplicates()));
        assertEquals(List.of("a1a2"), groupIds(CBDataManager.INSTANCE.getIgnoredDuplicates()));
        CBDataManager.INSTANCE.diagnoseContacts();
        assertEquals(List.of(), groupIds(CBDataManager.INSTANCE.getDuplicates()));
        // back on the list, which reloads to no sets
        shadowOf(duplicates).receiveResult(set.getIntent(), shadowOf(set).getResultCode(), null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, sets.getCount());
    }

    /**
     * Merging a suggested duplicate set: the confirm panel picks the name; the other contact is
     * deleted, the kept one updated.
     */
    @Test
    public void mergeASuggestedDuplicateSet() {
        String email = "merge@example.com";
        Activity login = FirstRunTest.login(email);
        com.google.gson.JsonArray seeded = FirstRunTest.seed("contacts", "{email:'" + email + "', contacts:["
                + "{firstName:'John',lastName:'Smith',emails:[{value:'john@a.com',type:'work'}]},"
                + "{firstName:'john',lastName:'SMITH',emails:[{value:'js@b.com',type:'work'}]},"
                + "{firstName:'Zed',lastName:'Ray',emails:[{value:'zed@x.com',type:'work'}]}]}").getAsJsonArray("contacts");
        CBPreferences.saveDupeHelpSeen(true);
        DashboardActivity dashboard = (DashboardActivity) FirstRunTest.runFirstRun(login);
        TestApp.waitFor("the duplicates", () -> CBDataManager.INSTANCE.getDuplicates().size() == 1);
        Activity duplicates = openBubble(dashboard, DashboardActivity.PAGE_DUPLICATES, DashboardDupsFragment.class);
        shadowOf((ListView) duplicates.findViewById(R.id.list)).performItemClick(0);
        DuplicateSuggestedActivity set = (DuplicateSuggestedActivity) TestApp.next(duplicates);

        TestApp.click(set, R.id.buttonTwoText);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        rowWithText(set.findViewById(R.id.duplicateMergeConfirmLayout), "john SMITH").performClick();
        TestApp.click(set, R.id.duplicateConfirmButtonMerge);
        // The delete and the update are sent independently; both must have arrived.
        TestApp.waitFor("the merge", () -> backend.ContactsApi.contacts(server.store(), email).size() == 2
                && backend.ContactsApi.contacts(server.store(), email).toString().contains("js@b.com"));

        List<com.google.gson.JsonObject> left = backend.ContactsApi.contacts(server.store(), email);
        com.google.gson.JsonObject kept = left.get(0).get("firstName").getAsString().equals("Zed") ? left.get(1) : left.get(0);
        assertEquals("john SMITH", kept.get("firstName").getAsString() + " " + kept.get("lastName").getAsString());
        assertEquals(2, kept.getAsJsonArray("emails").size());
        String keptId = kept.get("contactId").getAsString();
        TestApp.waitFor("the local merge", () -> CBData.getContact(keptId) != null
                && CBData.getContact(keptId).emails.size() == 2);
        assertEquals(2, CBData.getInstance().getMyContacts("").getCount());
        assertEquals(List.of(), groupIds(CBDataManager.INSTANCE.getDuplicates()));
    }

    private static android.view.View rowWithText(android.view.View root, String text) {
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
            android.view.View v = root;
            while (!v.hasOnClickListeners()) {
                v = (android.view.View) v.getParent();
            }
            return v;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View found = rowWithText(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The auto-merged filter lists the merged contact; its row previews the unmerge; a source opens. */
    @Test
    public void previewTheUnmergeOfAnAutoMergedContact() {
        String email = "automerged@example.com";
        Activity login = FirstRunTest.login(email);
        String ann = FirstRunTest.seed("contacts", "{email:'" + email + "', contacts:[{firstName:'Ann',lastName:'Lee',"
                + "isDuplicateInSource:true,isUnmergeable:true,emails:[{value:'ann@ex.com',type:'work'},"
                + "{value:'ann@home.com',type:'personal'}]}]}").getAsJsonArray("contacts")
                .get(0).getAsJsonObject().get("contactId").getAsString();
        FirstRunTest.seed("contactSources", "{email:'" + email + "', contactId:'" + ann + "', contacts:["
                + "{firstName:'Ann',lastName:'Lee',emails:[{value:'ann@ex.com',type:'work'}]},"
                + "{firstName:'Annie',lastName:'Lee',emails:[{value:'ann@home.com',type:'personal'}]}]}");
        CBPreferences.saveDupeHelpSeen(true);
        DashboardActivity dashboard = (DashboardActivity) FirstRunTest.runFirstRun(login);
        Activity duplicates = openBubble(dashboard, DashboardActivity.PAGE_DUPLICATES, DashboardDupsFragment.class);
        TestApp.click(duplicates, R.id.filterBar);
        TestApp.click(duplicates, R.id.optionTwoClickable);
        ListView merged = duplicates.findViewById(R.id.list);
        assertEquals(1, merged.getAdapter().getCount());

        shadowOf(merged).performItemClick(0);
        DuplicateAutoMergedActivity preview = (DuplicateAutoMergedActivity) TestApp.next(duplicates);
        TestApp.waitFor("the unmerge preview", () -> ((ListView) preview.findViewById(R.id.list)).getAdapter() != null);
        ListView sources = preview.findViewById(R.id.list);
        assertEquals(2, sources.getAdapter().getCount());
        shadowOf(sources).performItemClick(1);
        Activity detail = TestApp.next(preview);
        assertTrue(detail instanceof DuplicateContactDetailActivity);
        assertTrue(textShown(detail.getWindow().getDecorView(), "ann@home.com"));
        assertEquals(1, backend.ContactsApi.contacts(server.store(), email).size());
    }

    private static boolean textShown(android.view.View root, String text) {
        if (root instanceof android.widget.TextView) {
            return ((android.widget.TextView) root).getText().toString().contains(text);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                if (textShown(((android.view.ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The missing-information bubble lists the contacts lacking details; one is ignored
     * (hidden here only), another deleted.
     */
    @Test
    public void ignoreAndDeleteContactsMissingInformation() {
        String email = "missing@example.com";
        Activity login = FirstRunTest.login(email);
        FirstRunTest.seed("contacts", "{email:'" + email + "', contacts:[{phones:[{value:'555-0100',type:'mobile'}]},"
                + "{firstName:'Pat',lastName:'Lee'},{firstName:'Ann',lastName:'Archer',emails:[{value:'ann@x.com',type:'work'}],"
                + "phones:[{value:'123',type:'mobile'}],jobs:[{organization:'Acme'}]}]}");
        DashboardActivity dashboard = (DashboardActivity) FirstRunTest.runFirstRun(login);
        Activity missing = openBubble(dashboard, DashboardActivity.PAGE_MISSING, DashboardMissingFragment.class);
        assertTrue(missing instanceof MissingInformationActivity);
        ListView rows = missing.findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());

        rows.setItemChecked(titles(rows).indexOf("Pat Lee"), true);
        TestApp.click(missing, R.id.buttonTwoText);
        confirm();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(3, backend.ContactsApi.contacts(server.store(), email).size());

        rows.setItemChecked(0, true);
        TestApp.click(missing, R.id.buttonOneText);
        confirm();
        TestApp.waitFor("the delete", () -> backend.ContactsApi.contacts(server.store(), email).size() == 2);
        TestApp.waitFor("the list", () -> rows.getAdapter().getCount() == 0);
        assertEquals(List.of(), missingIds(CBDataManager.MissingInfo.ALL));
        assertEquals(2, CBData.getInstance().getMyContacts("").getCount());
    }

    /** A first visit: the updates bubble opens the cards and their educational steps, Next to the end. */
    @Test
    public void updatesShowTheirEducationalStepsFirst() {
        DashboardActivity dashboard = dashboard("edu@example.com");
        Activity cards = openBubble(dashboard, DashboardActivity.PAGE_UPDATES, DashboardUpdatesFragment.class);
        assertTrue(cards instanceof SIQUpdatesCardsActivity);
        Activity edu = TestApp.next(cards);
        assertTrue(edu instanceof SIQEducationalActivity);
        assertTrue(CBPreferences.isSiqHelpSeen());
        // Odd steps and the last go on with Next, even ones with the card; step 4 shows Next after a second.
        for (int step = 1; step <= 10; step++) {
            android.view.View page = edu.getFragmentManager().findFragmentById(R.id.container).getView();
            android.view.View go = page.findViewById(step % 2 == 0 && step < 10 ? R.id.helpCard : R.id.helpNext);
            assertTrue("step " + step, go != null);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            go.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(edu.isFinishing());
    }

    /**
     * Two contacts have suggested updates; accepting one adds exactly its phone to the
     * contact on the server and here, rejecting the other leaves its contact as it was.
     */
    @Test
    public void acceptOneUpdateAndRejectAnother() {
        String email = "cards@example.com";
        Activity login = FirstRunTest.login(email);
        com.google.gson.JsonArray seeded = FirstRunTest.seed("contacts", "{email:'" + email + "', contacts:["
                + "{firstName:'Ann',lastName:'Lee',emails:[{value:'ann@ex.com',type:'work'}]},"
                + "{firstName:'Bo',lastName:'Ng',emails:[{value:'bo@ex.com',type:'work'}]}]}").getAsJsonArray("contacts");
        String ann = seeded.get(0).getAsJsonObject().get("contactId").getAsString();
        String bo = seeded.get(1).getAsJsonObject().get("contactId").getAsString();
        FirstRunTest.seed("suggestions", "{email:'" + email + "', suggestions:["
                + "{contactId:'" + ann + "', phones:[{suggestedValue:'+1 555 0199', suggestedType:'work', suggestionOperation:'Add'}]},"
                + "{contactId:'" + bo + "', phones:[{suggestedValue:'+1 555 0111', suggestedType:'work', suggestionOperation:'Add'}]}]}");
        CBPreferences.saveSiqHelpSeen(true);
        DashboardActivity dashboard = (DashboardActivity) FirstRunTest.runFirstRun(login);
        TestApp.waitFor("the suggestions", () -> CBData.getInstance().getContactsForSIQCards().getCount() == 2);
        SIQUpdatesCardsActivity cards = (SIQUpdatesCardsActivity)
                openBubble(dashboard, DashboardActivity.PAGE_UPDATES, DashboardUpdatesFragment.class);

        card(cards, ann).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        TestApp.click(cards, R.id.button_accept);
        TestApp.waitFor("the update to be accepted", () -> suggestions(email) == 1
                && !CBData.getContact(ann).phones.isEmpty());
        com.google.gson.JsonObject annOnServer = serverContact(email, ann);
        assertEquals("[{\"value\":\"ann@ex.com\",\"type\":\"work\"}]", annOnServer.get("emails").toString());
        assertEquals("+1 555 0199", annOnServer.getAsJsonArray("phones").get(0).getAsJsonObject().get("value").getAsString());
        assertEquals(1, annOnServer.getAsJsonArray("phones").size());
        assertEquals("+1 555 0199", CBData.getContact(ann).phones.get(0).value);
        assertEquals(1, CBData.getContact(ann).emails.size());

        // The first accept asks for a rating; "no thanks" goes on to the next card.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        card(cards, bo).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        TestApp.click(cards, R.id.button_reject);
        TestApp.waitFor("the update to be rejected", () -> suggestions(email) == 0
                && CBData.getInstance().getContactsForSIQCards().getCount() == 0);
        assertEquals(0, serverContact(email, bo).getAsJsonArray("phones") == null ? 0
                : serverContact(email, bo).getAsJsonArray("phones").size());
        assertTrue(CBData.getContact(bo).phones.isEmpty());
        assertEquals(0, CBData.getInstance().getContactsForSIQCards().getCount());
    }

    static android.view.View card(SIQUpdatesCardsActivity cards, String contactId) {
        android.view.ViewGroup list = cards.findViewById(R.id.scroll_content);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof com.fenratix.circleback.bean.CBCardContactBean.CardHolder
                    && contactId.equals(((com.fenratix.circleback.bean.CBCardContactBean.CardHolder) tag).contact.cb_id)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no card for " + contactId);
    }

    private int suggestions(String email) {
        synchronized (server.store()) {
            return server.store().area(server.store().user(email), backend.SuggestionsApi.State.class,
                    backend.SuggestionsApi.State::new).suggestions.size();
        }
    }

    private com.google.gson.JsonObject serverContact(String email, String contactId) {
        for (com.google.gson.JsonObject c : backend.ContactsApi.contacts(server.store(), email)) {
            if (contactId.equals(c.get("contactId").getAsString())) {
                return c;
            }
        }
        throw new AssertionError("no contact " + contactId + " on the server");
    }

    /** Settings' notification row shows the server's frequency; daily, then off, are stored. */
    @Test
    public void chooseUpdateNotificationEmails() {
        DashboardActivity dashboard = dashboard("notify@example.com");
        shadowOf(dashboard).clickMenuItem(1);
        Activity settings = TestApp.next(dashboard);
        android.preference.PreferenceFragment list = (android.preference.PreferenceFragment)
                settings.getFragmentManager().getFragments().get(0);
        android.preference.Preference row = list.findPreference("notifications");
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        Activity prefs = TestApp.next(settings);
        android.preference.PreferenceFragment screen = (android.preference.PreferenceFragment)
                prefs.getFragmentManager().getFragments().get(0);
        CheckBoxPreference daily = (CheckBoxPreference) screen.findPreference("notification_daily");
        CheckBoxPreference weekly = (CheckBoxPreference) screen.findPreference("notification_weekly");
        TestApp.waitFor("the server's setting", weekly::isChecked);

        daily.setChecked(true);
        daily.getOnPreferenceClickListener().onPreferenceClick(daily);
        TestApp.waitFor("daily to be stored", () -> frequency("notify@example.com") == 1 && !weekly.isChecked());

        SwitchPreference emails = (SwitchPreference) screen.findPreference("email_notification");
        emails.getOnPreferenceChangeListener().onPreferenceChange(emails, false);
        TestApp.waitFor("off to be stored", () -> frequency("notify@example.com") == 0 && !daily.isEnabled());
    }

    private int frequency(String email) {
        return server.store().user(email).notifications.get(Store.SIQ_NOTIFICATION).notificationFrequencyInDays;
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in with the given contacts in the local store (duplicates diagnosed) and starts the app. */
    private DashboardActivity dashboard(String email, CBContactBean... contacts) {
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
        CBDataManager.INSTANCE.loadContactsToDB(Arrays.asList(contacts));
        CBDataManager.INSTANCE.diagnoseContacts();
        return (DashboardActivity) StartApp.launch();
    }

    /** Scrolls the dashboard to the bubble and taps it: the screen it opens. */
    static Activity openBubble(DashboardActivity dashboard, int page, Class<? extends Fragment> bubble) {
        dashboard.pager.setCurrentItem(page, false);
        TestApp.waitFor("the bubble", () -> true);
        for (Fragment f : dashboard.getFragmentManager().getFragments()) {
            if (bubble.isInstance(f)) {
                f.getView().findViewById(R.id.dashboard_button).performClick();
            }
        }
        return TestApp.next(dashboard);
    }

    static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("the dialog's action", () -> true);
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            titles.add(((android.widget.TextView) row.findViewById(R.id.title)).getText().toString().trim());
        }
        return titles;
    }

    static List<String> missingIds(CBDataManager.MissingInfo what) {
        List<String> ids = new ArrayList<>();
        for (com.fenratix.circleback.bean.CBMissingAllInformationBean row : CBDataManager.INSTANCE.getMissingInfoContacts(what)) {
            ids.add(row.contactId);
        }
        ids.sort(null);
        return ids;
    }

    static List<String> groupIds(List<CBDupeSuggestionBean> groups) {
        List<String> ids = new ArrayList<>();
        for (CBDupeSuggestionBean g : groups) {
            ids.add(g.dupeSuggestionGroupId);
        }
        ids.sort(null);
        return ids;
    }

    private static CBContactBean contact(String id, String first, String last, String email, String phone,
                                         String company) {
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
        if (phone != null) {
            CBPhoneBean p = new CBPhoneBean();
            p.type = "mobile";
            p.value = phone;
            c.phones.add(p);
        }
        if (company != null) {
            CBContactJobBean j = new CBContactJobBean();
            j.organization = company;
            c.jobs.add(j);
        }
        return c;
    }
}
