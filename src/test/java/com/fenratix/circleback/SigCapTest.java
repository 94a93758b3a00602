package com.fenratix.circleback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenratix.circleback.bean.CBTokenBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.core.CBSigCapManager;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.fragment.DashboardSigCapFragment;
import com.fenratix.circleback.util.CBPreferences;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import backend.SsoApi;
import backend.Store;

/** Jobs 28 and 30–33: email signature capture, from the dashboard's email-captures bubble. */
@RunWith(RobolectricTestRunner.class)
public class SigCapTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestApp.backend();
        TestApp.reset();
        SigCapAccountEmailActivity.optionType = "";
    }

    @After
    public void tearDown() {
        CBSigCapManager.stopTimer();
    }

    @Test
    public void learnAboutSignatureCapture() {
        signIn("ann@example.com");
        Activity welcome = openBubble(0, SigCapWelcomeActivity.class);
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
    public void manageConnectedAccounts() {
        Store.UserAccount bea = signIn("bea@example.com");
        seed("externalprincipals", "{\"user\":\"bea@example.com\",\"oAuthUserId\":\"bea@gmail.com\","
                + "\"contextType\":\"EmailScanGmail\",\"jobStatus\":\"Completed\"}");
        seed("externalprincipals", "{\"user\":\"bea@example.com\",\"oAuthUserId\":\"bea@outlook.com\","
                + "\"contextType\":\"EmailScanMicrosoftGraph\",\"jobStatus\":\"JobFailed_NeedsReoauth\"}");
        CBPreferences.saveEscHelpSeen(true);
        Activity cards = openBubble(2, ESCCardsActivity.class);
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
        Activity detail = clickRow(manage, "@gmail.com");
        TestApp.click(detail, R.id.disconnect);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("the account disconnected", detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("EmailScanMicrosoftGraph bea@outlook.com JobFailed_NeedsReoauth", principals(bea));
        assertEquals(1, CBSigCapData.getInstance().getPrincipals().size());
    }

    // ------------------------------------------------------------------ helpers

    /** A signed-up user whose session the app holds. */
    private Store.UserAccount signIn(String email) {
        Store.UserAccount user = server.createUser(email, "secret12");
        CBTokenBean token = new Gson().fromJson(server.store().issueToken(user).toJson().toString(), CBTokenBean.class);
        CBAccountManager.loginSuccess(token, email, "secret12");
        return user;
    }

    /** Opens the dashboard, waits for its email-captures bubble to fetch the accounts, taps it. */
    private <T extends Activity> T openBubble(int accounts, Class<T> expected) {
        DashboardActivity dashboard = TestApp.start(DashboardActivity.class);
        dashboard.pager.setCurrentItem(DashboardActivity.PAGE_EMAIL_CAPTURES, false);
        DashboardSigCapFragment bubble = null;
        for (Fragment f : dashboard.getFragmentManager().getFragments()) {
            if (f instanceof DashboardSigCapFragment) {
                bubble = (DashboardSigCapFragment) f;
            }
        }
        View button = bubble.getView().findViewById(R.id.dashboard_button);
        TestApp.waitFor("the accounts fetched", () -> CBSigCapData.getInstance().getPrincipals().size() == accounts);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity next = TestApp.next(dashboard);
        assertEquals(expected, next.getClass());
        return expected.cast(next);
    }

    private Activity clickRow(Activity manage, String text) {
        ListView list = manage.findViewById(android.R.id.list);
        int row = rowTitled(manage, text);
        list.performItemClick(list.getChildAt(row), row, row);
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
