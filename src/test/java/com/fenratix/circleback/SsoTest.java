package com.fenratix.circleback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.fenratix.circleback.bean.CBTokenBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.request.CBTokenConnectionBuilder;
import com.fenratix.circleback.util.CBPreferences;

import com.google.gson.Gson;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import backend.SsoApi;
import backend.Store;

/** Sign up or log in with Google, Microsoft or Exchange; connect a mail account. */
@RunWith(RobolectricTestRunner.class)
public class SsoTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestApp.backend();
        TestApp.reset();
        System.setProperty(CBTokenConnectionBuilder.TOKEN_URL_PROPERTY, server.url() + "/__google/token");
        SingleSignOnLoginActivity.accountConnected = false;
        SingleSignOnLoginActivity.isRegistrationProcess = false;
        SigCapAccountEmailActivity.optionType = "";
        installBrowser();
    }

    @Test
    public void signUpWithGoogle() {
        Activity onboarding = StartApp.launch();
        TestApp.click(onboarding, R.id.onboarding_button_analyze);
        Activity sso = TestApp.next(onboarding);
        TestApp.click(sso, R.id.sso_option_google);
        Activity login = TestApp.next(sso);
        TestApp.waitFor("the Google sign-in to open", login::isFinishing);

        google("ann@gmail.com");
        TestApp.waitFor("the SSO login", () -> CBAccountManager.tokenBean != null);

        assertStarted(WelcomeActivity.class);
        assertSignedUp("ann@gmail.com");
    }

    @Test
    public void signUpWithMicrosoftFromCreateAccount() {
        Activity onboarding = StartApp.launch();
        TestApp.click(onboarding, R.id.onboarding_button_analyze);
        Activity sso = TestApp.next(onboarding);
        TestApp.click(sso, R.id.sso_option_email);
        Activity create = TestApp.next(sso);
        type(create, R.id.ca_email, "bob@outlook.com", EditorInfo.IME_ACTION_NEXT);
        TestApp.waitFor("the benefits dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.connect_domain) != null);

        ShadowDialog.getLatestDialog().findViewById(R.id.connect_domain).performClick();
        TestApp.next(create);
        TestApp.waitFor("the SSO login", () -> CBAccountManager.tokenBean != null);

        assertStarted(WelcomeActivity.class);
        assertSignedUp("bob@outlook.com");
    }

    @Test
    public void signUpWithExchangeAcceptingItsCertificate() {
        seed("exchange", "{\"email\":\"cy@corp.example\",\"password\":\"mail-pass\",\"selfSignedCertificate\":true}");
        Activity onboarding = StartApp.launch();
        TestApp.click(onboarding, R.id.onboarding_login);
        Activity login = TestApp.next(onboarding);
        TestApp.click(login, R.id.sso_option_exchange);
        Activity exchange = TestApp.next(TestApp.next(login));
        type(exchange, R.id.email, "cy@corp.example", EditorInfo.IME_ACTION_NEXT);
        type(exchange, R.id.password, "mail-pass", EditorInfo.IME_ACTION_GO);
        TestApp.waitFor("the certificate question", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.connect) != null);

        ShadowDialog.getLatestDialog().findViewById(R.id.connect).performClick();
        TestApp.waitFor("the SSO login", () -> CBAccountManager.tokenBean != null);

        assertStarted(WelcomeActivity.class);
        assertSignedUp("cy@corp.example");
    }

    @Test
    public void connectGmailAccountFromManageNetwork() {
        Store.UserAccount dee = signIn("dee@example.com");
        ActivityController<ManageNetworkActivity> manage = Robolectric.buildActivity(ManageNetworkActivity.class).setup();
        TestApp.waitFor("the connected accounts", () -> rowTitled(manage.get(), "Connect a Different Email") >= 0);
        ListView list = manage.get().findViewById(android.R.id.list);
        int row = rowTitled(manage.get(), "Connect a Different Email");
        list.performItemClick(list.getChildAt(row), row, row);
        Activity email = TestApp.next(manage.get());
        type(email, R.id.email, "dee.work@gmail.com", EditorInfo.IME_ACTION_GO);
        TestApp.waitFor("the domain lookup", () -> shadowOf(email).peekNextStartedActivity() != null);
        Activity sso = TestApp.next(email);
        TestApp.waitFor("the Google sign-in to open", sso::isFinishing);

        Activity relaunched = google("dee.work@gmail.com");
        TestApp.waitFor("the account connected", relaunched::isFinishing);
        // back in front, the email screen gets the first SSO screen's result
        shadowOf(email).receiveResult(sso.getIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(email.isFinishing());
        shadowOf(manage.get()).receiveResult(email.getIntent(), shadowOf(email).getResultCode(), null);

        TestApp.waitFor("the account listed", () -> StartApp.describe(manage.get()).contains("@gmail.com\nConnected"));
        assertEquals("EmailScanGmail dee.work@gmail.com Running", principals(dee));
    }

    @Test
    public void connectUnrecognisedDomainAsMicrosoft() {
        Store.UserAccount eve = signIn("eve@example.com");
        CBPreferences.saveEscHelpSeen(true);
        Activity welcome = TestApp.start(SigCapWelcomeActivity.class);
        TestApp.click(welcome, R.id.btnConnect);
        Activity email = TestApp.next(welcome);
        type(email, R.id.email, "eve@acme.example", EditorInfo.IME_ACTION_GO);
        TestApp.waitFor("the domain lookup", () -> shadowOf(email).peekNextStartedActivity() != null);
        Activity notRecognised = TestApp.next(email);
        ListView providers = notRecognised.findViewById(R.id.list);
        providers.performItemClick(providers.getChildAt(1), 1, 1);
        Activity sso = TestApp.next(notRecognised);
        TestApp.waitFor("the account connected", sso::isFinishing);

        shadowOf(notRecognised).receiveResult(sso.getIntent(), shadowOf(sso).getResultCode(), null);
        shadowOf(email).receiveResult(notRecognised.getIntent(), shadowOf(notRecognised).getResultCode(), null);
        shadowOf(welcome).receiveResult(email.getIntent(), shadowOf(email).getResultCode(), null);
        assertStarted(ESCCardsActivity.class);
        assertEquals("EmailScanMicrosoftGraph eve@acme.example Running", principals(eve));
        assertEquals("eve@acme.example", CBSigCapData.getInstance().getPrincipals().get(0).oAuthUserId);
    }

    @Test
    public void reauthorizeRenewsTheAccountsScan() {
        Store.UserAccount fay = signIn("fay@example.com");
        seed("externalprincipals", "{\"user\":\"fay@example.com\",\"oAuthUserId\":\"fay@outlook.com\","
                + "\"contextType\":\"EmailScanMicrosoftGraph\",\"jobStatus\":\"JobFailed_NeedsReoauth\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManageNetworkDetailActivity.class)
                .putExtra(ManageNetworkDetailActivity.ARG_PARAM1, "EmailScanMicrosoftGraph")
                .putExtra(ManageNetworkDetailActivity.ARG_PARAM2, "fay@outlook.com")
                .putExtra(ManageNetworkDetailActivity.ARG_PARAM3, state(fay).principals.get(0).id)
                .putExtra(ManageNetworkDetailActivity.ARG_PARAM4, "JobFailed_NeedsReoauth");
        Activity detail = TestApp.start(ManageNetworkDetailActivity.class, intent);
        TestApp.click(detail, R.id.reauthorize);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity sso = TestApp.next(detail);
        TestApp.waitFor("the account renewed", sso::isFinishing);

        shadowOf(detail).receiveResult(sso.getIntent(), shadowOf(sso).getResultCode(), null);
        assertTrue(detail.isFinishing());
        assertEquals("EmailScanMicrosoftGraph fay@outlook.com Running", principals(fay));
    }

    @Test
    public void authRedirectDeepLinkReopensManageNetwork() {
        signIn("gus@example.com");
        SigCapAccountEmailActivity.optionType = "add_settings";
        Activity manage = TestApp.start(ManageNetworkActivity.class);
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("circlebackauthredirect://?isOAuthSuccess=true"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(redirect, 0);
        assertEquals(CBAuthRedirectActivity.class.getName(), target.activityInfo.name);

        Activity handler = TestApp.start(CBAuthRedirectActivity.class,
                redirect.setClassName(target.activityInfo.packageName, target.activityInfo.name));
        assertTrue(manage.isFinishing());
        assertTrue(handler.isFinishing());
        assertStarted(ManageNetworkActivity.class);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Plays the browser and Google after the app opened its Google sign-in: the account chooser
     * picks {@code email} and redirects to the app's redirect URI, which the manifest hands to
     * AppAuth; the app is relaunched with the response and exchanges the code. Returns that screen.
     */
    private Activity google(String email) {
        ActivityController<AuthorizationManagementActivity> management = Robolectric.buildActivity(
                AuthorizationManagementActivity.class, nextStarted()).setup();
        Intent browser = nextStarted();
        assertEquals("com.example.browser", browser.getPackage());
        String redirect = server.googleSignIn(browser.getDataString(), email);

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo receiver = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertNotNull("nothing receives " + redirect, receiver);
        assertEquals(RedirectUriReceiverActivity.class.getName(), receiver.activityInfo.name);
        Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                view.setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name)).create();

        management.pause().newIntent(nextStarted()).resume();
        return StartApp.start(nextStarted());
    }

    /** A browser on the device, as AppAuth looks for one (VIEW of http and https, BROWSABLE). */
    private static void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.signatures = new Signature[]{new Signature("0a0b0c")};
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(browser);
        ComponentName component = new ComponentName(browser.packageName, "com.example.browser.Browser");
        shadowOf(pm).addActivityIfNotPresent(component);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }

    private static Intent nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        return intent;
    }

    private static void assertStarted(Class<? extends Activity> cls) {
        assertEquals(cls.getName(), nextStarted().getComponent().getClassName());
    }

    /** The app holds a session the server issued, and its stored password works for Basic login. */
    private void assertSignedUp(String email) {
        Store.UserAccount user = server.store().user(email);
        assertNotNull("no account for " + email, user);
        assertEquals(email, CBAccountManager.email);
        assertNotNull(server.store().findToken(CBAccountManager.tokenBean.value));
        assertTrue("the stored password is not the account's", user.passwordMatches(CBPreferences.getLoginPass()));
    }

    /** A signed-up user whose session the app holds. */
    private Store.UserAccount signIn(String email) {
        Store.UserAccount user = server.createUser(email, "secret12");
        CBTokenBean token = new Gson().fromJson(server.store().issueToken(user).toJson().toString(), CBTokenBean.class);
        CBAccountManager.loginSuccess(token, email, "secret12");
        return user;
    }

    /** The server's connected mail accounts of a user: "contextType oAuthUserId jobStatus", one a line. */
    private String principals(Store.UserAccount user) {
        StringBuilder out = new StringBuilder();
        for (SsoApi.Principal p : state(user).principals) {
            out.append(out.length() == 0 ? "" : "\n").append(p.contextType).append(' ')
                    .append(p.oAuthUserId).append(' ').append(p.jobStatus);
        }
        return out.toString();
    }

    private SsoApi.State state(Store.UserAccount user) {
        return server.store().area(user, SsoApi.State.class, SsoApi.State::new);
    }

    /** The position of the list row whose texts include {@code title}, or -1. */
    private static int rowTitled(Activity activity, String title) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof ViewGroup && texts((ViewGroup) list.getChildAt(i)).contains(title)) {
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

    private static void type(Activity activity, int id, String text, int imeAction) {
        TextView field = activity.findViewById(id);
        field.setText(text);
        field.onEditorAction(imeAction);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
