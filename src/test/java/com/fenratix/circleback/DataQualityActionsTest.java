package com.fenratix.circleback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.fragment.DashboardDupsFragment;
import com.fenratix.circleback.fragment.DashboardMissingFragment;
import com.fenratix.circleback.fragment.DashboardUpdatesFragment;
import com.fenratix.circleback.fragment.MissingNameCompanyFragment;
import com.fenratix.circleback.fragment.MissingPhoneEmailFragment;
import com.fenratix.circleback.util.CBPreferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.ContactsApi;

/**
 * The data-quality jobs' further actions, from the dashboard's bubbles on seeded contacts: bulk
 * actions on suggested duplicates, fixing and filtering missing information, and the update
 * cards' accept-and-edit, delete and per-field accept.
 */
@RunWith(RobolectricTestRunner.class)
public class DataQualityActionsTest {

    private BackendServer server;
    private Activity login;

    @Before
    public void setUp() {
        TestApp.reset();
        server = TestApp.backend();
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(device.DeviceContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
    }

    /** Duplicates in bulk: of two ticked sets in turn, one is ignored, the other's contacts deleted. */
    @Test
    public void ignoreAndDeleteSuggestedSetsInBulk() {
        String email = "bulk@example.com";
        DashboardActivity dashboard = dashboard(email, "{email:'" + email + "', contacts:["
                + pair("Cy", "Lo") + "," + pair("Di", "Ma") + "]}");
        CBPreferences.saveDupeHelpSeen(true);
        TestApp.waitFor("the duplicates", () -> CBDataManager.INSTANCE.getDuplicates().size() == 2);
        Activity duplicates = DataQualityTest.openBubble(dashboard, DashboardActivity.PAGE_DUPLICATES, DashboardDupsFragment.class);
        shadowOf(duplicates).clickMenuItem(R.id.edit);
        DuplicatesSuggestedEditActivity edit = (DuplicatesSuggestedEditActivity) TestApp.next(duplicates);

        tick(edit, "Cy Lo");
        overflow(edit, R.id.overflow_button, R.id.actionIgnore);
        assertEquals(1, CBDataManager.INSTANCE.getIgnoredDuplicates().size());
        tick(edit, "Di Ma");
        overflow(edit, R.id.overflow_button, R.id.actionDelete);
        TestApp.waitFor("the delete", () -> ContactsApi.contacts(server.store(), email).size() == 2 && edit.isFinishing());
        assertEquals(2, CBData.getInstance().getMyContacts("").getCount());
        assertEquals(List.of(), CBDataManager.INSTANCE.getDuplicates());
    }

    /** Unmerge on the preview splits the auto-merged contact into its sources, here and there. */
    @Test
    public void unmergeAnAutoMergedContact() {
        String email = "unmerge@example.com";
        login = FirstRunTest.login(email);
        String ann = FirstRunTest.seed("contacts", "{email:'" + email + "', contacts:[{firstName:'Ann',lastName:'Lee',"
                + "isDuplicateInSource:true,isUnmergeable:true,emails:[{value:'ann@ex.com',type:'work'},"
                + "{value:'ann@home.com',type:'personal'}]}]}").getAsJsonArray("contacts")
                .get(0).getAsJsonObject().get("contactId").getAsString();
        FirstRunTest.seed("contactSources", "{email:'" + email + "', contactId:'" + ann + "', contacts:["
                + "{firstName:'Ann',lastName:'Lee',emails:[{value:'ann@ex.com',type:'work'}]},"
                + "{firstName:'Annie',lastName:'Lee',emails:[{value:'ann@home.com',type:'personal'}]}]}");
        CBPreferences.saveDupeHelpSeen(true);
        DashboardActivity dashboard = (DashboardActivity) FirstRunTest.runFirstRun(login);
        Activity duplicates = DataQualityTest.openBubble(dashboard, DashboardActivity.PAGE_DUPLICATES, DashboardDupsFragment.class);
        TestApp.click(duplicates, R.id.filterBar);
        TestApp.click(duplicates, R.id.optionTwoClickable);
        shadowOf((ListView) duplicates.findViewById(R.id.list)).performItemClick(0);
        DuplicateAutoMergedActivity preview = (DuplicateAutoMergedActivity) TestApp.next(duplicates);
        TestApp.waitFor("the unmerge preview", () -> ((ListView) preview.findViewById(R.id.list)).getAdapter() != null);

        TestApp.click(preview, R.id.unmerge_button);
        TestApp.waitFor("the unmerge", preview::isFinishing);
        assertEquals(List.of("Ann", "Annie"), firstNames(ContactsApi.contacts(server.store(), email)));
        assertEquals(null, CBData.getContact(ann));
        assertEquals(2, CBData.getInstance().getMyContacts("").getCount());
        assertEquals(0, CBData.getInstance().getAutoMergedContactCount());
    }

    /** Missing information: a row opens the contact, its edit screen names it; it leaves the list. */
    @Test
    public void fixAContactMissingInformation() {
        String email = "fixmissing@example.com";
        DashboardActivity dashboard = dashboard(email, "{email:'" + email + "', contacts:["
                + "{phones:[{value:'555-0100',type:'mobile'}]},{firstName:'Ann',lastName:'Archer',"
                + "emails:[{value:'ann@x.com',type:'work'}]}]}");
        Activity missing = DataQualityTest.openBubble(dashboard, DashboardActivity.PAGE_MISSING, DashboardMissingFragment.class);
        ListView rows = missing.findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        ContactDetailActivity detail = (ContactDetailActivity) TestApp.next(missing);
        shadowOf(detail).clickMenuItem(R.id.actionEdit);
        ContactEditActivity edit = (ContactEditActivity) TestApp.next(detail);
        ((android.widget.EditText) edit.findViewById(R.id.firstname)).setText("Sam");
        edit.getActionBar().getCustomView().findViewById(R.id.custom_done_button).performClick();
        TestApp.waitFor("the update", () -> edit.isFinishing() && serverHas(email, "Sam"));

        shadowOf(detail).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        detail.finish();
        shadowOf(missing).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        TestApp.waitFor("the list", () -> ((ListView) missing.findViewById(R.id.list)).getAdapter() == null
                || ((ListView) missing.findViewById(R.id.list)).getAdapter().getCount() == 0);
        assertEquals(List.of(), DataQualityTest.missingIds(CBDataManager.MissingInfo.ALL));
    }

    /** The drop-down's three filters each list only the contacts missing that information. */
    @Test
    public void switchTheMissingInformationFilters() {
        String email = "filters@example.com";
        DashboardActivity dashboard = dashboard(email, "{email:'" + email + "', contacts:["
                + "{phones:[{value:'555-0100',type:'mobile'}]},{firstName:'Pat',lastName:'Lee'},"
                + "{firstName:'Ann',lastName:'Archer',emails:[{value:'ann@x.com',type:'work'}]}]}");
        Activity missing = DataQualityTest.openBubble(dashboard, DashboardActivity.PAGE_MISSING, DashboardMissingFragment.class);
        assertEquals(2, ((ListView) missing.findViewById(R.id.list)).getAdapter().getCount());

        TestApp.click(missing, R.id.filterBar);
        TestApp.click(missing, R.id.optionTwoClickable);
        assertTrue(missing.getFragmentManager().findFragmentById(R.id.container) instanceof MissingNameCompanyFragment);
        assertEquals(List.of("555-0100"), DataQualityTest.titles(missing.findViewById(R.id.list)));
        assertTrue(((android.widget.TextView) missing.findViewById(R.id.filterBar)).getText().toString().startsWith("1 "));

        TestApp.click(missing, R.id.filterBar);
        TestApp.click(missing, R.id.optionThreeClickable);
        assertTrue(missing.getFragmentManager().findFragmentById(R.id.container) instanceof MissingPhoneEmailFragment);
        assertEquals(List.of("Pat Lee"), DataQualityTest.titles(missing.findViewById(R.id.list)));

        TestApp.click(missing, R.id.filterBar);
        TestApp.click(missing, R.id.optionOneClickable);
        assertEquals(2, ((ListView) missing.findViewById(R.id.list)).getAdapter().getCount());
    }

    /**
     * Contact updates from the card's menu: "accept and edit" saves the update and opens the
     * editor, whose change is saved too; "delete" removes another card's contact.
     */
    @Test
    public void acceptAndEditOneUpdateAndDeleteAnotherContact() {
        String email = "cardmenu@example.com";
        String[] ids = seedUpdates(email, "{phones:[{suggestedValue:'+1 555 0199', suggestedType:'work', suggestionOperation:'Add'}]}",
                "{phones:[{suggestedValue:'+1 555 0111', suggestedType:'work', suggestionOperation:'Add'}]}");
        CBPreferences.setShowRateDialog(false);
        SIQUpdatesCardsActivity cards = openCards(email);

        open(cards, ids[0]);
        overflow(cards, R.id.overflow_button, R.id.actionApplyUpdate);
        TestApp.waitFor("the editor", () -> shadowOf(cards).peekNextStartedActivity() != null);
        ContactEditActivity edit = (ContactEditActivity) TestApp.next(cards);
        ((android.widget.EditText) edit.findViewById(R.id.firstname)).setText("Annabel");
        edit.getActionBar().getCustomView().findViewById(R.id.custom_done_button).performClick();
        TestApp.waitFor("the edit", () -> edit.isFinishing() && serverHas(email, "Annabel"));
        JsonObject ann = serverContact(email, ids[0]);
        assertEquals("+1 555 0199", ann.getAsJsonArray("phones").get(0).getAsJsonObject().get("value").getAsString());
        assertEquals(1, ann.getAsJsonArray("phones").size());
        assertEquals("Annabel", CBData.getContact(ids[0]).firstName);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        open(cards, ids[1]);
        overflow(cards, R.id.overflow_button, R.id.actionDelete);
        DataQualityTest.confirm();
        TestApp.waitFor("the delete", () -> ContactsApi.contacts(server.store(), email).size() == 1
                && CBData.getContact(ids[1]) == null);
        assertEquals(0, CBData.getInstance().getContactsForSIQCards().getCount());
    }

    /** An update, advanced: of a phone and an email suggested, only the ticked phone is taken. */
    @Test
    public void acceptOneFieldOfAnUpdate() {
        String email = "advanced@example.com";
        String[] ids = seedUpdates(email, "{phones:[{suggestedValue:'+1 555 0199', suggestedType:'work', suggestionOperation:'Add'}],"
                + "emails:[{suggestedValue:'ann@new.com', suggestedType:'work', suggestionOperation:'Add'}]}");
        SIQUpdatesCardsActivity cards = openCards(email);
        open(cards, ids[0]);
        overflow(cards, R.id.overflow_button, R.id.actionAdvanced);
        SIQUpdateAdvancedCardActivity advanced = (SIQUpdateAdvancedCardActivity) TestApp.next(cards);
        for (android.widget.CheckBox box : checkBoxes(advanced.findViewById(R.id.siq_details_scroll_content), new ArrayList<>())) {
            box.setChecked(box.getTag() instanceof com.fenratix.circleback.bean.CBSuggestionPhoneBean);
        }
        TestApp.click(advanced, R.id.btn_save);
        TestApp.waitFor("the accept", advanced::isFinishing);
        assertEquals(List.of("+1 555 0199"), values(CBData.getContact(ids[0]).phones));
        assertEquals(1, CBData.getContact(ids[0]).emails.size());
        shadowOf(cards).receiveResult(advanced.getIntent(), shadowOf(advanced).getResultCode(), null);
        TestApp.waitFor("the card to go", () -> CBData.getInstance().getContactsForSIQCards().getCount() == 0);
    }

    /**
     * Contact updates from a contact's own screen: a contact missing its phone opens from the
     * missing list, its updates badge shows the single card, accepting adds the phone and reopens
     * the contact.
     */
    @Test
    public void acceptAnUpdateFromTheContactScreen() {
        String email = "badge@example.com";
        login = FirstRunTest.login(email);
        String pat = FirstRunTest.seed("contacts", "{email:'" + email + "', contacts:[{firstName:'Pat',lastName:'Lee'}]}")
                .getAsJsonArray("contacts").get(0).getAsJsonObject().get("contactId").getAsString();
        FirstRunTest.seed("suggestions", "{email:'" + email + "', suggestions:[{contactId:'" + pat + "',"
                + "phones:[{suggestedValue:'+1 555 0123', suggestedType:'mobile', suggestionOperation:'Add'}]}]}");
        CBPreferences.setShowRateDialog(false);
        DashboardActivity dashboard = (DashboardActivity) FirstRunTest.runFirstRun(login);
        TestApp.waitFor("the suggestions", () -> CBData.getInstance().getContactsForSIQCards().getCount() == 1);
        Activity missing = DataQualityTest.openBubble(dashboard, DashboardActivity.PAGE_MISSING, DashboardMissingFragment.class);
        shadowOf((ListView) missing.findViewById(R.id.list)).performItemClick(0);
        ContactDetailActivity detail = (ContactDetailActivity) TestApp.next(missing);
        TestApp.click(detail, R.id.suggestion);
        SIQUpdateCardActivity card = (SIQUpdateCardActivity) TestApp.next(detail);

        TestApp.click(card, R.id.button_accept);
        TestApp.waitFor("the accept", card::isFinishing);
        assertEquals("+1 555 0123", serverContact(email, pat).getAsJsonArray("phones").get(0).getAsJsonObject().get("value").getAsString());
        assertEquals(List.of("+1 555 0123"), values(CBData.getContact(pat).phones));
        assertTrue(TestApp.next(card) instanceof ContactDetailActivity);
        assertEquals(List.of(), DataQualityTest.missingIds(CBDataManager.MissingInfo.ALL));
    }

    // ------------------------------------------------------------------ helpers

    private static String pair(String first, String last) {
        return "{firstName:'" + first + "',lastName:'" + last + "',emails:[{value:'" + first + "@a.com',type:'work'}]},"
                + "{firstName:'" + first.toLowerCase() + "',lastName:'" + last.toUpperCase() + "',emails:[{value:'"
                + first + "@b.com',type:'work'}]}";
    }

    /** Logs in with the seeded contacts and runs the first-run import to the dashboard. */
    private static DashboardActivity dashboard(String email, String contacts) {
        Activity login = FirstRunTest.login(email);
        FirstRunTest.seed("contacts", contacts);
        return (DashboardActivity) FirstRunTest.runFirstRun(login);
    }

    /** Seeds Ann (and Bo) with the given suggestions; their contact ids. */
    private String[] seedUpdates(String email, String... suggestions) {
        login = FirstRunTest.login(email);
        JsonArray seeded = FirstRunTest.seed("contacts", "{email:'" + email + "', contacts:["
                + "{firstName:'Ann',lastName:'Lee',emails:[{value:'ann@ex.com',type:'work'}]},"
                + "{firstName:'Bo',lastName:'Ng',emails:[{value:'bo@ex.com',type:'work'}]}]}").getAsJsonArray("contacts");
        String[] ids = new String[suggestions.length];
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < suggestions.length; i++) {
            ids[i] = seeded.get(i).getAsJsonObject().get("contactId").getAsString();
            all.append(i == 0 ? "" : ",").append(suggestions[i].replaceFirst("\\{", "{contactId:'" + ids[i] + "',"));
        }
        FirstRunTest.seed("suggestions", "{email:'" + email + "', suggestions:[" + all + "]}");
        return ids;
    }

    private SIQUpdatesCardsActivity openCards(String email) {
        CBPreferences.saveSiqHelpSeen(true);
        DashboardActivity dashboard = (DashboardActivity) FirstRunTest.runFirstRun(login);
        TestApp.waitFor("the suggestions", () -> CBData.getInstance().getContactsForSIQCards().getCount() > 0);
        return (SIQUpdatesCardsActivity) DataQualityTest.openBubble(dashboard, DashboardActivity.PAGE_UPDATES, DashboardUpdatesFragment.class);
    }

    private static void open(SIQUpdatesCardsActivity cards, String contactId) {
        DataQualityTest.card(cards, contactId).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Taps the overflow button and picks the item of the popup menu it shows. */
    private static void overflow(Activity activity, int button, int item) {
        TestApp.click(activity, button);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        TestApp.waitFor("the menu's action", () -> true);
    }

    /** Ticks the rows of the bulk duplicates screen with the given titles. */
    private static void tick(DuplicatesSuggestedEditActivity edit, String... titles) {
        ListView list = edit.getListView();
        for (String title : titles) {
            int at = lowerTitles(list).indexOf(title.toLowerCase());
            assertTrue(title, at >= 0);
            list.layout(0, 0, 1000, 5000);
            shadowOf(list).performItemClick(at);
        }
    }

    private static List<String> lowerTitles(ListView list) {
        List<String> out = new ArrayList<>();
        for (String t : DataQualityTest.titles(list)) {
            out.add(t.toLowerCase());
        }
        return out;
    }

    private static List<android.widget.CheckBox> checkBoxes(View root, List<android.widget.CheckBox> found) {
        if (root instanceof android.widget.CheckBox) {
            found.add((android.widget.CheckBox) root);
        } else if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                checkBoxes(((android.view.ViewGroup) root).getChildAt(i), found);
            }
        }
        return found;
    }

    private static List<String> values(List<com.fenratix.circleback.bean.contact.CBPhoneBean> phones) {
        List<String> out = new ArrayList<>();
        for (com.fenratix.circleback.bean.contact.CBPhoneBean p : phones) {
            out.add(p.value);
        }
        return out;
    }

    private static List<String> firstNames(List<JsonObject> contacts) {
        List<String> out = new ArrayList<>();
        for (JsonObject c : contacts) {
            out.add(c.get("firstName").getAsString());
        }
        out.sort(null);
        return out;
    }

    private boolean serverHas(String email, String firstName) {
        for (JsonObject c : ContactsApi.contacts(server.store(), email)) {
            if (c.has("firstName") && firstName.equals(c.get("firstName").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private JsonObject serverContact(String email, String contactId) {
        for (JsonObject c : ContactsApi.contacts(server.store(), email)) {
            if (contactId.equals(c.get("contactId").getAsString())) {
                return c;
            }
        }
        throw new AssertionError("no contact " + contactId + " on the server");
    }
}
