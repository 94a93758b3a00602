package com.fenratix.circleback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.fenratix.circleback.bean.CBTokenBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.util.CBPreferences;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;
import backend.Store;

/**
 * The account and session jobs, each from the launcher through the app's screens against the
 * backend replacement: create an account, log in, forgot password, reset of a not-migrated
 * account, re-authenticate, log out, change password, terms and privacy; then the branches they
 * rest on (form errors, a 401 resuming the session).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestApp.backend();
        TestApp.reset();
    }

    @After
    public void tearDown() {
        server.store().setTokenLifetime(Duration.ofDays(30));
    }

    @Test
    public void createAccountLandsInFirstRunSetup() {
        Activity onboarding = StartApp.launch();
        TestApp.click(onboarding, R.id.onboarding_button_analyze);
        Activity signUp = TestApp.next(onboarding);
        TestApp.click(signUp, R.id.sso_option_email);
        Activity emailScreen = TestApp.next(signUp);
        ime(type(emailScreen, R.id.ca_email, "new@company.example"), EditorInfo.IME_ACTION_NEXT);
        Activity passwordScreen = nextWhenStarted(emailScreen);
        ime(type(passwordScreen, R.id.ca_password, "secret12"), EditorInfo.IME_ACTION_NEXT);

        assertStarts(WelcomeActivity.class, passwordScreen);
        Store.UserAccount user = server.store().user("new@company.example");
        assertTrue(user.passwordMatches("secret12"));
        assertStoredTokenIsLive(user);
    }

    @Test
    public void logInAsksForContactsThenLandsInFirstRunSetup() {
        server.createUser("jo@company.example", "secret12");
        Activity login = loginScreen();
        type(login, R.id.login_edit_email, "jo@company.example");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        ime(type(login, R.id.login_edit_password, "secret12"), EditorInfo.IME_ACTION_DONE);

        Activity access = nextWhenStarted(login);
        assertTrue(access instanceof ContactsAccessActivity);
        assertStoredTokenIsLive(server.store().user("jo@company.example"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        TestApp.click(access, R.id.button_access_contacts);
        assertStarts(WelcomeActivity.class, access);
    }

    @Test
    public void forgotPasswordSetsTheNewPasswordWithTheMailedCode() {
        server.createUser("fo@company.example", "secret12");
        Activity login = loginScreen();
        type(login, R.id.login_edit_email, "fo@company.example");
        TestApp.click(login, R.id.login_button_forgot);
        Activity forgot = TestApp.next(login);
        TestApp.click(forgot, R.id.forgot_button_submit);
        Activity codeScreen = nextWhenStarted(forgot);
        type(codeScreen, R.id.verificationCode, server.lastVerificationCode("fo@company.example"));
        type(codeScreen, R.id.passNew, "newsecret1");
        type(codeScreen, R.id.passNewConfirm, "newsecret1");
        TestApp.click(codeScreen, R.id.reset);

        TestApp.waitFor("the reset", codeScreen::isFinishing);
        assertTrue(server.store().user("fo@company.example").passwordMatches("newsecret1"));
    }

    @Test
    public void notMigratedAccountResetsItsPasswordThenSignsInAgain() {
        server.createLegacyUser("old@company.example");
        Activity login = loginScreen();
        type(login, R.id.login_edit_email, "old@company.example");
        ime(type(login, R.id.login_edit_password, "anything1"), EditorInfo.IME_ACTION_DONE);
        TestApp.waitFor("the reset dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        Activity reset = TestApp.next(login);
        type(reset, R.id.email, "old@company.example");
        TestApp.click(reset, R.id.submitEmail);
        TestApp.waitFor("the code step", () -> reset.findViewById(R.id.verifyCon).getVisibility() == View.VISIBLE);
        type(reset, R.id.verificationCode, server.lastVerificationCode("old@company.example"));
        type(reset, R.id.passNew, "newsecret1");
        type(reset, R.id.passNewConfirm, "newsecret1");
        TestApp.click(reset, R.id.reset);

        assertStarts(OnboardingActivity.class, reset);
        Store.UserAccount user = server.store().user("old@company.example");
        assertTrue(user.migrated);
        assertTrue(user.passwordMatches("newsecret1"));
    }

    /** Nothing in the tree starts ReAuthLoginActivity; it opens here on a lost session. */
    @Test
    public void reAuthenticateLogsBackIn() {
        server.createUser("re@company.example", "secret12");
        CBAccountManager.email = "re@company.example";
        Activity reAuth = TestApp.start(ReAuthLoginActivity.class);
        ime(type(reAuth, R.id.login_edit_password, "secret12"), EditorInfo.IME_ACTION_DONE);

        assertStarts(WelcomeActivity.class, reAuth);
        assertStoredTokenIsLive(server.store().user("re@company.example"));
    }

    @Test
    public void logOutDeletesTheServerTokenAndLocalSession() {
        Store.Token token = signIn("out@company.example", "secret12");
        Activity dashboard = StartApp.launch();
        Activity settings = settings(dashboard);
        TestApp.click(settings, R.id.settings_logout);
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(settings.isFinishing());
        shadowOf(dashboard).receiveResult(new Intent(dashboard, SettingsActivity.class),
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        assertStarts(OnboardingActivity.class, dashboard);
        TestApp.waitFor("the token deleted", () -> server.store().findToken(token.value) == null);
        assertNull(CBPreferences.getLoginToken());
        assertNull(CBPreferences.getLoginPass());
        assertFalse(CBAccountManager.isLogin());
    }

    @Test
    public void changePasswordIsCheckedLocallyThenOnTheServerThenLogsOut() {
        Store.Token token = signIn("cp@company.example", "secret12");
        Activity screen = changePasswordScreen();
        fillChangePassword(screen, "not-the-password", "newsecret1");
        assertNotNull("a wrong current password is refused on the phone", ShadowAlertDialog.getLatestAlertDialog());
        fillChangePassword(screen, "secret12", "newsecret1");

        assertStarts(OnboardingActivity.class, screen);
        Store.UserAccount user = server.store().user("cp@company.example");
        assertTrue(user.passwordMatches("newsecret1"));
        assertNull(server.store().findToken(token.value));
        assertNull(CBPreferences.getLoginToken());
    }

    @Test
    public void termsAndPrivacyOpenFromOnboarding() {
        Activity onboarding = StartApp.launch();
        TestApp.click(onboarding, R.id.onboarding_terms);
        assertEquals("https://vendor.example/terms-of-use/", shownUrl(TestApp.next(onboarding)));
        TestApp.click(onboarding, R.id.onboarding_policy);
        assertEquals("https://vendor.example/privacy-policy/", shownUrl(TestApp.next(onboarding)));
    }

    @Test
    public void loginRefusesAnEmptyThenAWrongPassword() {
        server.createUser("wp@company.example", "secret12");
        Activity login = loginScreen();
        type(login, R.id.login_edit_email, "wp@company.example");
        ime(type(login, R.id.login_edit_password, ""), EditorInfo.IME_ACTION_DONE);
        assertEquals(login.getString(R.string.new_password_blank_title), ShadowToast.getTextOfLatestToast());

        ime(type(login, R.id.login_edit_password, "wrongpass"), EditorInfo.IME_ACTION_DONE);
        TestApp.waitFor("the login error", () -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertNull(CBPreferences.getLoginToken());
    }

    /**
     * A 401 on an authorized call (here the password change, with tokens that expire at once)
     * resumes the session; when the server no longer knows the token it logs in again with the
     * stored password; when that fails too it goes back to onboarding.
     */
    @Test
    public void a401ResumesThenLogsInAgainThenFallsBackToOnboarding() {
        server.store().setTokenLifetime(Duration.ZERO);
        Store.Token expired = signIn("rs@company.example", "secret12");
        Activity screen = changePasswordScreen();
        Store.UserAccount user = server.store().user("rs@company.example");

        fillChangePassword(screen, "secret12", "newsecret1");
        TestApp.waitFor("the resume", () -> !storedToken().equals(expired.value)
                && server.store().findToken(storedToken()) != null);
        assertNull(server.store().findToken(expired.value));
        String resumed = storedToken();
        assertNotNull(server.store().findToken(resumed));

        server.store().revokeToken(resumed);
        fillChangePassword(screen, "secret12", "newsecret1");
        TestApp.waitFor("the new login", () -> !storedToken().equals(resumed)
                && server.store().findToken(storedToken()) != null);
        assertNotNull(server.store().findToken(storedToken()));

        server.store().revokeAllTokens(user);
        server.store().setPassword(user, "changed-elsewhere");
        fillChangePassword(screen, "secret12", "newsecret1");
        TestApp.waitFor("onboarding", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertStarts(OnboardingActivity.class, screen);
        assertNull(CBPreferences.getLoginToken());
    }

    // ------------------------------------------------------------------ helpers

    /** An account on the server and its session on the phone, first-run setup done. */
    private Store.Token signIn(String email, String password) {
        Store.Token token = server.store().issueToken(server.createUser(email, password));
        CBAccountManager.loginSuccess(new Gson().fromJson(token.toJson(), CBTokenBean.class), email, password);
        CBPreferences.saveWelcomeComplete(true);
        return token;
    }

    private static Activity loginScreen() {
        Activity onboarding = StartApp.launch();
        TestApp.click(onboarding, R.id.onboarding_login);
        return TestApp.next(onboarding);
    }

    /** Dashboard, its Settings menu item, then the settings screen. */
    private static Activity settings(Activity dashboard) {
        assertTrue(dashboard instanceof DashboardActivity);
        assertTrue(shadowOf(dashboard).clickMenuItem(1));
        return TestApp.next(dashboard);
    }

    private static Activity changePasswordScreen() {
        Activity settings = settings(StartApp.launch());
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("current_frag");
        Preference changePassword = fragment.findPreference("change_password");
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == changePassword) {
                shadowOf(list).performItemClick(i);
            }
        }
        return TestApp.next(settings);
    }

    private static void fillChangePassword(Activity screen, String current, String password) {
        type(screen, R.id.passCurrent, current);
        type(screen, R.id.passNew, password);
        type(screen, R.id.passNewConfirm, password);
        TestApp.click(screen, R.id.save);
    }

    private static EditText type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
        return field;
    }

    private static void ime(EditText field, int action) {
        field.onEditorAction(action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another (after a server answer), then starts that one. */
    private static Activity nextWhenStarted(Activity from) {
        TestApp.waitFor("a screen after " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null);
        return TestApp.next(from);
    }

    private static void assertStarts(Class<? extends Activity> expected, Activity from) {
        TestApp.waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private void assertStoredTokenIsLive(Store.UserAccount user) {
        Store.Token token = server.store().findToken(storedToken());
        assertNotNull("the phone's token is one the server issued", token);
        assertEquals(Store.key(user.email), token.email);
        assertEquals(user.email, CBPreferences.getLoginUser());
    }

    private static String storedToken() {
        String json = CBPreferences.getLoginToken();
        return json == null ? "" : new Gson().fromJson(json, CBTokenBean.class).value;
    }

    /** The page the terms-and-privacy screen shows on its selected tab. */
    private static String shownUrl(Activity legal) {
        assertTrue(legal instanceof TermsAndPrivacyPolicyActivity);
        androidx.viewpager.widget.ViewPager pager = legal.findViewById(R.id.pager);
        View page = legal.getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView();
        WebView web = page.findViewById(R.id.webView);
        return shadowOf(web).getLastLoadedUrl();
    }
}
