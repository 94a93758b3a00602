package com.fenratix.circleback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.fenratix.circleback.core.CBContactsManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.util.CBPreferences;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.ContactsApi;
import device.DeviceContactsProvider;

/** The first-run import (both ways), the dashboard and the address book's analysis. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private static final BackendServer server = TestApp.backend();

    @Before
    public void setUp() {
        TestApp.reset();
        TestApp.setStatic(WelcomeActivity.class, "contactsUploaded", 0);
        CBContactsManager.contactsAdded = 0;
        CBContactsManager.contactsWithUpdates = 0;
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void firstRunWithServerContactsPagesThemIn() {
        String email = "pages@example.com";
        Activity login = login(email);
        seed("contacts", "{email:'" + email + "', contacts:[{firstName:'Ann',lastName:'Lee'},"
                + "{firstName:'Bo',lastName:'Ng'},{firstName:'Cy',lastName:'Oz'}]}");
        setPageSize(2);
        try {
            Activity dashboard = runFirstRun(login);
            assertEquals(3, CBData.getInstance().getMyContacts("").getCount());
            assertEquals("3", bubbleCount(dashboard, "DashboardAllContactsFragment"));
            assertTrue(CBPreferences.getLastContactUpdated() > 0);
        } finally {
            setPageSize(100);
        }
    }

    @Test
    public void firstRunFromDeviceContactsUploadsThemWithoutDuplicates() {
        String email = "device@example.com";
        Activity login = login(email);
        android.content.ContentResolver device = RuntimeEnvironment.getApplication().getContentResolver();
        byte[] photo = {1, 2, 3, 4};
        DeviceContactsProvider.addContact(device, "com.google", "me@gmail.com", "Ann", "Lee", "ann@ex.com", "+1 555 0100", photo);
        DeviceContactsProvider.addContact(device, "com.google", "me@gmail.com", null, null, "ben@ex.com", null, null);
        DeviceContactsProvider.addContact(device, "com.google", "me@gmail.com", null, null, "BEN@ex.com", null, null);
        seed("emailScans", "{email:'" + email + "', contextType:'EmailScanGmail', mode:'Completed'}");
        String signatureId = seed("signatures", "{email:'" + email + "', signatures:[{externalPrincipalId:'p1', contextType:'EmailScanGmail',"
                + " firstName:'Sig', lastName:'Nature', emails:[{value:'sig@ex.com', type:'work'}]}]}")
                .getAsJsonArray("signatures").get(0).getAsJsonObject().get("signatureId").getAsString();

        runFirstRun(login);

        List<JsonObject> uploaded = ContactsApi.contacts(server.store(), email);
        assertEquals(uploaded.toString(), 2, uploaded.size());
        JsonObject ann = uploaded.get(0).get("firstName").getAsString().equals("Ann") ? uploaded.get(0) : uploaded.get(1);
        // The two nameless contacts with one email were merged before the upload.
        JsonObject ben = uploaded.get(0) == ann ? uploaded.get(1) : uploaded.get(0);
        assertEquals(1, ben.getAsJsonArray("emails").size());
        assertEquals(2, CBData.getInstance().getMyContacts("").getCount());
        // The device photo went up and its server address came back.
        String annId = ann.get("contactId").getAsString();
        await("the photo", () -> CBData.getContactPhoto(annId) != null
                && CBData.getContactPhoto(annId).accessUrl.startsWith(server.url()));
        assertArrayEquals(photo, get(CBData.getContactPhoto(annId).accessUrl));
        // Signatures were fetched for review.
        assertTrue(CBSigCapData.getInstance().checkContactExists(signatureId));
    }

    @Test
    public void dashboardShowsTheCountsAndOpensEachBubblesScreen() {
        String email = "bubbles@example.com";
        Activity login = login(email);
        String annId = seed("contacts", "{email:'" + email + "', contacts:[{firstName:'Ann',lastName:'Lee',"
                + "emails:[{value:'ann@ex.com',type:'work'}]},{firstName:'Bo',lastName:'Ng'}]}")
                .getAsJsonArray("contacts").get(0).getAsJsonObject().get("contactId").getAsString();
        seed("suggestions", "{email:'" + email + "', suggestions:[{contactId:'" + annId + "',"
                + " phones:[{suggestedValue:'+1 555 0199', suggestedType:'work', suggestionOperation:'Add'}]}]}");
        CBPreferences.saveDefaultBubbleOrder(0);

        DashboardActivity dashboard = (DashboardActivity) runFirstRun(login);
        assertEquals(DashboardActivity.PAGE_MY_CONTACTS, dashboard.pager.getCurrentItem());
        assertEquals("2", bubbleCount(dashboard, "DashboardAllContactsFragment"));
        assertEquals("1", bubbleCount(dashboard, "DashboardMissingFragment"));
        await("the updates count", () -> "1".equals(bubbleCount(dashboard, "DashboardUpdatesFragment")));

        String[] bubbles = {"DashboardAllContactsFragment", "DashboardSigCapFragment", "DashboardUpdatesFragment",
                "DashboardDupsFragment", "DashboardMissingFragment"};
        Class<?>[] screens = {com.fenratix.circleback.contactListing.MyContactsActivity.class,
                SigCapWelcomeActivity.class, SIQUpdatesCardsActivity.class, DuplicatesActivity.class,
                MissingInformationActivity.class};
        for (int i = 0; i < bubbles.length; i++) {
            // A tap on a neighbouring bubble scrolls to it; a tap on the current one opens it.
            if (dashboard.pager.getCurrentItem() != i) {
                clickBubble(dashboard, bubbles[i]);
                assertEquals(i, dashboard.pager.getCurrentItem());
            }
            clickBubble(dashboard, bubbles[i]);
            assertEquals(screens[i].getName(),
                    shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }

        shadowOf(dashboard).clickMenuItem(1);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        TestApp.click(dashboard, R.id.create_sharable_card_button);
        assertEquals(MyContactActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void analyzeShowsTheServersCountsBeforeSignUp() {
        android.content.ContentResolver device = RuntimeEnvironment.getApplication().getContentResolver();
        DeviceContactsProvider.addContact(device, "com.google", "me@gmail.com", "Ann", "Lee", "ann@ex.com", null, null);
        DeviceContactsProvider.addContact(device, "com.google", "me@gmail.com", "Annie", "Lee", "ann@ex.com", null, null);
        DeviceContactsProvider.addContact(device, "com.google", "me@gmail.com", "Cy", "Oz", null, "+1 555 0101", null);
        DeviceContactsProvider.addContact(device, "com.google", "me@gmail.com", "Eve", "Ray", null, null, null);
        seed("knownUpdates", "[{phones:['+1 555 0101']}]");

        Activity onboarding = StartApp.launch();
        TestApp.click(onboarding, R.id.onboarding_button_analyze);
        Activity signUp = TestApp.next(onboarding);
        await("the results", () -> signUp.getFragmentManager().findFragmentById(R.id.analyze_container)
                instanceof com.fenratix.circleback.fragment.AnalyzeResultsFragment);

        assertEquals(1, com.fenratix.circleback.nab.CBNabAnalyzeTask.updatesFromServer);
        assertEquals(1, com.fenratix.circleback.nab.CBNabAnalyzeTask.duplicateContacts);
        assertEquals(1, com.fenratix.circleback.nab.CBNabAnalyzeTask.missingPhoneEmail);
        assertEquals(signUp.getString(R.string.analysis_create),
                ((TextView) signUp.findViewById(R.id.analysis_create_text)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    private void clickBubble(Activity dashboard, String fragmentClass) {
        for (Fragment f : dashboard.getFragmentManager().getFragments()) {
            if (f.getClass().getSimpleName().equals(fragmentClass)) {
                f.getView().findViewById(R.id.dashboard_button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + fragmentClass);
    }

    private static byte[] get(String url) {
        try (java.io.InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Logs in to a new server account from the app's start (onboarding, then the login screen) and
     * returns the login screen, which has handed on to first-run setup.
     */
    static Activity login(String email) {
        server.createUser(email, "secret12");
        Activity onboarding = StartApp.launch();
        TestApp.click(onboarding, R.id.onboarding_login);
        Activity login = TestApp.next(onboarding);
        ((EditText) login.findViewById(R.id.login_edit_email)).setText(email);
        EditText password = login.findViewById(R.id.login_edit_password);
        password.setText("secret12");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await("the login", () -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /**
     * Runs first-run setup, which the login screen started, to the dashboard it hands on to and
     * returns the dashboard. The finished setup screen is destroyed, as the device would.
     */
    static Activity runFirstRun(Activity login) {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        await("the dashboard", () -> shadowOf(welcome.get()).peekNextStartedActivity() != null);
        Activity dashboard = TestApp.next(welcome.get());
        // One dashboard: no further screen was started after it.
        assertNull(shadowOf(welcome.get()).peekNextStartedActivity());
        welcome.pause().stop().destroy();
        assertTrue(StartApp.describe(dashboard), dashboard instanceof DashboardActivity);
        return dashboard;
    }

    private String bubbleCount(Activity dashboard, String fragmentClass) {
        for (Fragment f : dashboard.getFragmentManager().getFragments()) {
            if (f.getClass().getSimpleName().equals(fragmentClass)) {
                return ((TextView) f.getView().findViewById(R.id.count)).getText().toString();
            }
        }
        throw new AssertionError("no " + fragmentClass);
    }

    private void setPageSize(int size) {
        synchronized (server.store()) {
            server.store().global(ContactsApi.Paging.class, ContactsApi.Paging::new).pageSize = size;
        }
    }

    /** POST /__seed/{area}: data the real service gathers outside the app. */
    static JsonObject seed(String area, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/__seed/" + area).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(JsonParser.parseString(json).toString().getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, c.getResponseCode());
            return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, with its clock moving, until the condition holds; fails after 60 s. */
    static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
