package com.fenratix.circleback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.fenratix.circleback.bean.CBTokenBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.core.CBSigCapManager;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.fragment.DashboardSigCapFragment;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import backend.ContactsApi;
import backend.SignaturesApi;
import backend.SsoApi;
import backend.Store;

/** Email signature capture, from the dashboard's email-captures bubble. */
@RunWith(RobolectricTestRunner.class)
public class SigCapTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestApp.backend();
        TestApp.reset();
        SigCapAccountEmailActivity.optionType = "";
        CBPreferences.saveEscHelpSeen(true);
        CBPreferences.setShowRateDialog(false);
    }

    @After
    public void tearDown() {
        CBSigCapManager.stopTimer();
    }

    @Test
    public void learnAboutSignatureCapture() {
        signIn("ann@example.com");
        CBPreferences.saveEscHelpSeen(false);
        Activity welcome = openBubble(0, 0, SigCapWelcomeActivity.class);
        // first visit: the help pages open over the welcome screen, and count as seen
        Activity help = TestApp.next(welcome);
        assertEquals(ESCEducationalActivity.class, help.getClass());
        assertTrue(CBPreferences.isEscHelpSeen());
        TestApp.click(help, R.id.skip);
        assertTrue(help.isFinishing());

        TestApp.click(welcome, R.id.btnLearnMore);
        Activity again = TestApp.next(welcome);
        for (int page = 0; page < 3; page++) {
            TestApp.click(again, R.id.helpNext);
        }
        TestApp.click(again, R.id.helpCard);
        TestApp.click(again, R.id.helpCard);
        TestApp.click(again, R.id.helpNext);
        assertTrue("the last page's next closes the help", again.isFinishing());
    }

    @Test
    public void connectFromWelcomeOpensTheCards() {
        Store.UserAccount hal = signIn("hal@example.com");
        Activity welcome = openBubble(0, 0, SigCapWelcomeActivity.class);
        TestApp.click(welcome, R.id.btnConnect);
        Activity email = TestApp.next(welcome);
        TextView field = email.findViewById(R.id.email);
        field.setText("hal@outlook.com");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        TestApp.waitFor("the domain lookup", () -> shadowOf(email).peekNextStartedActivity() != null);
        Activity sso = TestApp.next(email);
        TestApp.waitFor("the account connected", sso::isFinishing);
        shadowOf(email).receiveResult(sso.getIntent(), shadowOf(sso).getResultCode(), null);
        shadowOf(welcome).receiveResult(email.getIntent(), shadowOf(email).getResultCode(), null);
        assertTrue(welcome.isFinishing());

        Activity cards = TestApp.next(welcome);
        assertEquals(ESCCardsActivity.class, cards.getClass());
        assertFalse(cards.isFinishing());
        assertEquals("hal@outlook.com", ((TextView) cards.findViewById(R.id.custom_title_text)).getText().toString());
        assertEquals(View.VISIBLE, cards.findViewById(R.id.sigCapNone).getVisibility());
        assertEquals("EmailScanMicrosoftGraph hal@outlook.com Running", principals(hal));
    }

    @Test
    public void leavingTheEmailScreenDuringTheLookupOpensNothing() {
        signIn("ivy@example.com");
        Activity welcome = openBubble(0, 0, SigCapWelcomeActivity.class);
        TestApp.click(welcome, R.id.btnConnect);
        ActivityController<SigCapAccountEmailActivity> email = Robolectric.buildActivity(
                SigCapAccountEmailActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
        AtomicInteger lookups = answered("/lookup");
        TextView field = email.get().findViewById(R.id.email);
        field.setText("ivy@outlook.com");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        // back before the answer: it arrives with the screen gone
        email.pause().stop().destroy();
        TestApp.waitFor("the domain lookup", () -> lookups.get() == 1);
        assertNull(shadowOf(email.get()).peekNextStartedActivity());
    }

    @Test
    public void manageConnectedAccounts() {
        Store.UserAccount bea = signIn("bea@example.com");
        seed("externalprincipals", "{\"user\":\"bea@example.com\",\"oAuthUserId\":\"bea@gmail.com\","
                + "\"contextType\":\"EmailScanGmail\",\"jobStatus\":\"Completed\"}");
        seed("externalprincipals", "{\"user\":\"bea@example.com\",\"oAuthUserId\":\"bea@outlook.com\","
                + "\"contextType\":\"EmailScanMicrosoftGraph\",\"jobStatus\":\"JobFailed_NeedsReoauth\"}");
        Activity cards = openBubble(2, 0, ESCCardsActivity.class);
        // the account menu: the one needing a new sign-in opens its detail, which offers it
        TestApp.click(cards, R.id.custom_title_text);
        ViewGroup menu = cards.findViewById(R.id.action_bar_filter_scroll_content);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (texts((ViewGroup) menu.getChildAt(i)).contains("bea@outlook.com")) {
                menu.getChildAt(i).performClick();
            }
        }
        Activity reauth = TestApp.next(cards);
        assertEquals(View.VISIBLE, reauth.findViewById(R.id.reauthorize_sig_cap).getVisibility());

        TestApp.click(cards, R.id.custom_title_text);
        TestApp.click(cards, R.id.optionManageConnectedEmail);
        Activity manage = TestApp.next(cards);
        TestApp.waitFor("the connected accounts", () -> rowTitled(manage, "@gmail.com") >= 0);
        assertTrue(StartApp.describe(manage).contains("@gmail.com\nConnected"));
        assertTrue(StartApp.describe(manage).contains("@outlook.com\nReauthorize"));
        Activity detail = clickRow(manage, "@gmail.com");
        TestApp.click(detail, R.id.disconnect);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("the account disconnected", detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("EmailScanMicrosoftGraph bea@outlook.com JobFailed_NeedsReoauth", principals(bea));
        assertEquals(1, CBSigCapData.getInstance().getPrincipals().size());
    }

    @Test
    public void reviewCapturedSignatures() {
        Store.UserAccount cal = signIn("cal@example.com");
        List<String> ids = seedSignatures(cal, "Dana Fox", "Eli Grant");
        Activity cards = openBubble(1, 2, ESCCardsActivity.class);
        openFirstCard(cards);
        TestApp.click(cards, R.id.button_accept);
        TestApp.waitFor("the signature saved as a contact", () -> contactNames(cal).equals("Dana Fox"));
        JsonObject contact = ContactsApi.contacts(server.store(), cal.email).get(0);
        assertTrue(contact.get("isEmailScanContact").getAsBoolean());
        assertEquals(ids.get(0), contact.get("requestId").getAsString());
        TestApp.waitFor("the save reported", () -> ShadowToast.shownToastCount() == 1);
        settle();
        // the next card opened in its place: ignore it
        TestApp.click(cards, R.id.button_reject);
        TestApp.waitFor("the signature ignored", () -> signatures(cal).ignored.size() == 1);
        assertEquals(ids.subList(0, 1), signatures(cal).saved);
        assertEquals(ids.subList(1, 2), signatures(cal).ignored);
        assertTrue("saved and ignored signatures leave the server's list", signatures(cal).signatures.isEmpty());
        TestApp.waitFor("the local list emptied", () -> CBSigCapData.getInstance().getContactCount() == 0);
    }

    @Test
    public void offlineReviewIsSentOnceBackOnline() {
        Store.UserAccount dee = signIn("dee@example.com");
        List<String> ids = seedSignatures(dee, "Fran Hale", "Gus Ives");
        Activity cards = openBubble(1, 2, ESCCardsActivity.class);
        ConnectivityManager cm = (ConnectivityManager) cards.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        openFirstCard(cards);
        TestApp.click(cards, R.id.button_accept);
        settle();
        TestApp.click(cards, R.id.button_reject);
        assertEquals(0, CBSigCapData.getInstance().getContactCount());
        assertEquals(ids.subList(0, 1), CBDataManager.INSTANCE.getSignatureIds());

        shadowOf(cm).setActiveNetworkInfo(online);
        CBSigCapManager.fetchUpdatesFromServer();
        TestApp.waitFor("the queue sent", () -> signatures(dee).ignored.size() == 1 && signatures(dee).saved.size() == 1
                && CBDataManager.INSTANCE.getSignatureIds().isEmpty() && CBDataManager.INSTANCE.getIgnoreSignatureIds().isEmpty());
        CBSigCapManager.fetchUpdatesFromServer();
        TestApp.waitFor("a second fetch", () -> CBSigCapData.getInstance().getContactCount() == 0);
        assertEquals("each id is sent once", ids.subList(0, 1), signatures(dee).saved);
        assertEquals(ids.subList(1, 2), signatures(dee).ignored);
    }

    @Test
    public void pollingStopsWhenTheScanCompletes() {
        Store.UserAccount eve = signIn("eve@example.com");
        seed("externalprincipals", "{\"user\":\"eve@example.com\",\"oAuthUserId\":\"eve@gmail.com\","
                + "\"contextType\":\"EmailScanGmail\",\"jobStatus\":\"Running\"}");
        seed("emailScans", "{\"email\":\"eve@example.com\",\"contextType\":\"EmailScanGmail\",\"mode\":\"Running\"}");
        DashboardActivity dashboard = TestApp.start(DashboardActivity.class);
        TestApp.waitFor("the scan seen running", CBSigCapManager::isFlashback);
        assertTrue(StartApp.describe(dashboard).contains(dashboard.getString(R.string.dashboard_emsig_processing)));

        seedSignatures(eve, "Hal Jones");
        seed("emailScans", "{\"email\":\"eve@example.com\",\"contextType\":\"EmailScanGmail\",\"mode\":\"Completed\"}");
        TestApp.waitFor("the next poll", () -> CBSigCapData.getInstance().getContactCount() == 1);
        assertFalse(CBSigCapManager.isFlashback());
        assertNull("the poll timer is stopped", pollTimer());
    }

    @Test
    public void aFailedAccountsFetchIsRetriedAfterAPause() {
        Store.UserAccount kim = signIn("kim@example.com");
        // a broken record: the server fails the accounts list
        server.store().area(kim, SsoApi.State.class, SsoApi.State::new).principals.add(null);
        AtomicInteger fetches = answered("/externalprincipals");
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        TestApp.waitFor("the accounts fetch failed", () -> fetches.get() >= 1);
        aMoment();
        assertEquals("not asked again at once", 1, fetches.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestApp.waitFor("the retry", () -> fetches.get() == 2);
        // left for another screen: no more retries
        dashboard.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        aMoment();
        assertEquals(2, fetches.get());
    }

    @Test
    public void editSignatureBeforeSaving() {
        Store.UserAccount fay = signIn("fay@example.com");
        List<String> ids = seedSignatures(fay, "Ida Kent");
        Activity cards = openBubble(1, 1, ESCCardsActivity.class);
        openFirstCard(cards);
        TestApp.click(cards, R.id.esc_problem_button);
        Activity problem = TestApp.next(cards);
        clickPreference(problem, "pref_esc_incorrect");
        Activity edit = TestApp.next(problem);
        ((TextView) edit.findViewById(R.id.firstname)).setText("Ivy");
        edit.getActionBar().getCustomView().findViewById(R.id.custom_done_button).performClick();
        TestApp.waitFor("the edited signature saved", () -> contactNames(fay).equals("Ivy Kent"));
        assertTrue(edit.isFinishing());
        assertEquals(ids, signatures(fay).saved);
        JsonObject contact = ContactsApi.contacts(server.store(), fay.email).get(0);
        assertTrue(contact.get("isEmailScanContact").getAsBoolean());
        assertEquals(ids.get(0), contact.get("requestId").getAsString());
        shadowOf(problem).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        assertTrue(problem.isFinishing());
    }

    @Test
    public void reportNotAContact() {
        Store.UserAccount gil = signIn("gil@example.com");
        List<String> ids = seedSignatures(gil, "Jay Lee");
        Activity cards = openBubble(1, 1, ESCCardsActivity.class);
        openFirstCard(cards);
        TestApp.click(cards, R.id.esc_problem_button);
        Activity problem = TestApp.next(cards);
        clickPreference(problem, "pref_esc_not_contact");
        Activity notContact = TestApp.next(problem);
        TestApp.click(notContact, R.id.esc_not_contact_item_1);
        TestApp.click(notContact, R.id.esc_not_contact_submit);
        TestApp.waitFor("the signature ignored", () -> signatures(gil).ignored.equals(ids)
                && shadowOf(notContact).peekNextStartedActivity() != null);
        Activity thanks = TestApp.next(notContact);
        assertEquals(ESCProblemThankYouActivity.class, thanks.getClass());
        TestApp.click(thanks, R.id.btn_done);
        shadowOf(notContact).receiveResult(thanks.getIntent(), shadowOf(thanks).getResultCode(), null);
        shadowOf(problem).receiveResult(notContact.getIntent(), shadowOf(notContact).getResultCode(), null);
        assertTrue(problem.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(problem).getResultCode());
        shadowOf(cards).receiveResult(problem.getIntent(), shadowOf(problem).getResultCode(), null);
        settle();
        assertEquals(0, CBSigCapData.getInstance().getContactCount());
        assertEquals("the card left the list", 0, ((ViewGroup) cards.findViewById(R.id.scroll_content)).getChildCount());
    }

    // ------------------------------------------------------------------ helpers

    /** A connected Gmail account whose scan completed with signatures of these names; their ids. */
    private List<String> seedSignatures(Store.UserAccount user, String... names) {
        SsoApi.State sso = server.store().area(user, SsoApi.State.class, SsoApi.State::new);
        if (sso.principals.isEmpty()) {
            seed("externalprincipals", "{\"user\":\"" + user.email + "\",\"oAuthUserId\":\"" + user.email.replace("example.com", "gmail.com")
                    + "\",\"contextType\":\"EmailScanGmail\",\"jobStatus\":\"Completed\"}");
            seed("emailScans", "{\"email\":\"" + user.email + "\",\"contextType\":\"EmailScanGmail\",\"mode\":\"Completed\"}");
        }
        StringBuilder list = new StringBuilder();
        for (String name : names) {
            String[] parts = name.split(" ");
            list.append(list.length() == 0 ? "" : ",").append("{\"externalPrincipalId\":\"").append(sso.principals.get(0).id)
                    .append("\",\"contextType\":\"EmailScanGmail\",\"firstName\":\"").append(parts[0])
                    .append("\",\"lastName\":\"").append(parts[1]).append("\",\"emails\":[{\"value\":\"")
                    .append(parts[0].toLowerCase()).append("@acme.example\",\"type\":\"Work\"}]}");
        }
        seed("signatures", "{\"email\":\"" + user.email + "\",\"signatures\":[" + list + "]}");
        List<String> ids = new ArrayList<>();
        for (JsonObject o : signatures(user).signatures) {
            ids.add(o.get("signatureId").getAsString());
        }
        return ids;
    }

    private SignaturesApi.State signatures(Store.UserAccount user) {
        return server.store().area(user, SignaturesApi.State.class, SignaturesApi.State::new);
    }

    /** The names of the user's contacts on the server, "first last" comma-separated. */
    private String contactNames(Store.UserAccount user) {
        StringBuilder out = new StringBuilder();
        for (JsonObject c : ContactsApi.contacts(server.store(), user.email)) {
            out.append(out.length() == 0 ? "" : ", ").append(c.get("firstName").getAsString())
                    .append(' ').append(c.get("lastName").getAsString());
        }
        return out.toString();
    }

    private static void openFirstCard(Activity cards) {
        ViewGroup list = cards.findViewById(R.id.scroll_content);
        list.getChildAt(0).performClick();
        settle();
    }

    /** Lets the card animations run. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void clickPreference(Activity activity, String key) {
        PreferenceFragment f = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("current_frag");
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == f.findPreference(key)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object pollTimer() {
        try {
            Field field = CBSigCapManager.class.getDeclaredField("timer");
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A signed-up user whose session the app holds. */
    private Store.UserAccount signIn(String email) {
        Store.UserAccount user = server.createUser(email, "secret12");
        CBTokenBean token = new Gson().fromJson(server.store().issueToken(user).toJson().toString(), CBTokenBean.class);
        CBAccountManager.loginSuccess(token, email, "secret12");
        return user;
    }

    /** Opens the dashboard, waits for its email-captures bubble to fetch the accounts, taps it. */
    private <T extends Activity> T openBubble(int accounts, int signatures, Class<T> expected) {
        DashboardActivity dashboard = TestApp.start(DashboardActivity.class);
        dashboard.pager.setCurrentItem(DashboardActivity.PAGE_EMAIL_CAPTURES, false);
        DashboardSigCapFragment bubble = null;
        for (Fragment f : dashboard.getFragmentManager().getFragments()) {
            if (f instanceof DashboardSigCapFragment) {
                bubble = (DashboardSigCapFragment) f;
            }
        }
        View button = bubble.getView().findViewById(R.id.dashboard_button);
        TestApp.waitFor("the accounts fetched", () -> CBSigCapData.getInstance().getPrincipals().size() == accounts
                && CBSigCapData.getInstance().getContactCount() == signatures);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity next = TestApp.next(dashboard);
        assertEquals(expected, next.getClass());
        return expected.cast(next);
    }

    /** Runs the main looper for half a second of real time, its clock standing still. */
    private static void aMoment() {
        long until = System.currentTimeMillis() + 500;
        TestApp.waitFor("a moment", () -> System.currentTimeMillis() > until);
    }

    /** Counts the app's requests to this backend path as their answers are delivered. */
    private static AtomicInteger answered(String path) {
        AtomicInteger count = new AtomicInteger();
        CBUtil.getRequestQueue().addRequestFinishedListener(request -> {
            if (request.getUrl().contains(path)) {
                count.incrementAndGet();
            }
        });
        return count;
    }

    private Activity clickRow(Activity manage, String text) {
        ListView list = manage.findViewById(android.R.id.list);
        int row = rowTitled(manage, text);
        int position = list.getFirstVisiblePosition() + row;
        list.performItemClick(list.getChildAt(row), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return TestApp.next(manage);
    }

    /** The server's connected mail accounts of a user: "contextType oAuthUserId jobStatus", one a line. */
    private String principals(Store.UserAccount user) {
        StringBuilder out = new StringBuilder();
        for (SsoApi.Principal p : server.store().area(user, SsoApi.State.class, SsoApi.State::new).principals) {
            out.append(out.length() == 0 ? "" : "\n").append(p.contextType).append(' ')
                    .append(p.oAuthUserId).append(' ').append(p.jobStatus);
        }
        return out.toString();
    }

    /** The position of the list row whose texts include {@code text}, or -1. */
    private static int rowTitled(Activity activity, String text) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof ViewGroup && texts((ViewGroup) list.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private static String texts(ViewGroup group) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView) {
                out.append(((TextView) v).getText()).append('\n');
            } else if (v instanceof ViewGroup) {
                out.append(texts((ViewGroup) v));
            }
        }
        return out.toString();
    }

    private void seed(String area, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/__seed/" + area).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, c.getResponseCode());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
