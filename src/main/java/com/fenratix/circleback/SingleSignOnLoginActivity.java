/*
 * Connects a Gmail or Microsoft account through OAuth, or hands the exchange case to
 * SingleSignOnExchangeActivity, then sends the code it gets to the backend. onCreate dispatches on
 * the domain type from the launch intent. connectAccount fetches the client keys from the server
 * and starts either the AppAuth browser flow or the ADAL interactive flow. The Google response
 * comes back as a new launch of this activity, and checkIntent swaps it for a server code. The
 * Microsoft result comes through the ADAL callback. Both paths end in postSsoOauth (account
 * creation) or postExternalPrincipalsOauth (adding a source), chosen by the static
 * isRegistrationProcess flag.
 */
package com.fenratix.circleback;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.bean.CBApiKeysBean;
import com.fenratix.circleback.bean.CBExternalPrincipalsOauthBean;
import com.fenratix.circleback.bean.CBSSOLoginBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.core.CBExternalPrincipalsManager;
import com.fenratix.circleback.core.CBSigCapManager;
import com.fenratix.circleback.request.CBAccountRequests;
import com.fenratix.circleback.request.CBTokenConnectionBuilder;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.facebook.appevents.AppEventsLogger;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.PromptBehavior;
import com.microsoft.aad.adal.UserIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets no layout of its own. The user sees only progress dialogs, alerts, toasts and the
 * activities it starts.
 */
public class SingleSignOnLoginActivity extends Activity {

    /**
     * Static, so it outlives this instance. Code here only ever sets it to true: after a
     * successful registration login, or after connected networks have been fetched.
     */
    public static boolean accountConnected = false;
    /**
     * Only read in this class, never assigned, so its value comes from elsewhere in the program.
     * True sends the sign-in result to account creation; false adds it as an external source and
     * changes which extras the exchange branch forwards.
     */
    public static boolean isRegistrationProcess = false;

    /**
     * Authority handed to the ADAL AuthenticationContext built in microsoftSignInProcess.
     */
    public static final String AUTHORITY_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
    /**
     * Out-of-band redirect URI passed to ADAL acquireToken. The result returns through the
     * callback, not through a deep link into the app.
     */
    public static final String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";

    /**
     * Request code for SingleSignOnExchangeActivity. onActivityResult reacts only to results
     * carrying this code.
     */
    private static final int RESULT_CODE_SSO_LOGIN = 101;
    private boolean registration;
    /**
     * Defaults to true unless the launch intent says otherwise. It is copied into both backend
     * payloads and into every intent this activity starts.
     */
    private boolean isEmailScan = true;

    /**
     * Holds only the most recently shown progress dialog. See showDialog for how it is replaced
     * and cleared.
     */
    private ProgressDialog pDialog = null;

    /**
     * Kept as a field so onActivityResult can forward results to ADAL while its interactive
     * sign-in is running.
     */
    private AuthenticationContext mAuthContext;

    /**
     * Both default to empty. An empty actionType is reported as "new" in the
     * authorization-completed analytics event.
     */
    private String view = "", actionType = "";
    /**
     * Created by googleSignInProcess and checkIntent. onDestroy disposes it whenever it is
     * non-null.
     */
    private AuthorizationService authorizationService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exactly on API 26 the orientation is left unspecified. Every other version, lower or
        // higher, is locked to portrait.
        setRequestedOrientation(Build.VERSION.SDK_INT == Build.VERSION_CODES.O ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A missing extra gives 0, and no switch case matches 0. That is what happens on the
        // relaunch from the Google redirect, where onStart handles the response instead.
        int intentValue = getIntent().getIntExtra(getString(R.string.domain_type), 0);

        if (getIntent().hasExtra(getString(R.string.view_key))) {
            view = getIntent().getStringExtra(getString(R.string.view_key));
        }

        if (getIntent().hasExtra(getString(R.string.action))) {
            actionType = getIntent().getStringExtra(getString(R.string.action));
        }

        String email = "";

        if (getIntent().hasExtra(getString(R.string.email))) {
            // Lowercased once here, so both the login hint and the forwarded email extra use the
            // lowercase form.
            email = getIntent().getStringExtra(getString(R.string.email)).toLowerCase();
        }

        registration = getIntent().getBooleanExtra(getString(R.string.registration_key), false);
        // Defaults to true when the extra is absent.
        isEmailScan = getIntent().getBooleanExtra(getString(R.string.esc_opt_value), true);

        // 1: Gmail, 2: Microsoft, 3: exchange sign-in
        switch (intentValue) {
            // Gmail and Microsoft share connectAccount. The domain type is passed through so the
            // response handler can pick the matching client key.
            case 1:
            case 2:
                connectAccount(email, intentValue);
                break;
            case 3:
                // The two branches differ in one extra: only the non-registration branch forwards
                // the email-scan flag. Both use RESULT_CODE_SSO_LOGIN, so onActivityResult picks
                // up the outcome.
                if (SingleSignOnLoginActivity.isRegistrationProcess) {
                    Intent i = new Intent(SingleSignOnLoginActivity.this, SingleSignOnExchangeActivity.class);
                    i.putExtra(getString(R.string.action), actionType);
                    i.putExtra(getString(R.string.view_key), view);
                    i.putExtra(getString(R.string.registration_key), registration);
                    i.putExtra(getString(R.string.email), email);
                    startActivityForResult(i, RESULT_CODE_SSO_LOGIN);
                } else {
                    Intent i = new Intent(SingleSignOnLoginActivity.this, SingleSignOnExchangeActivity.class);
                    i.putExtra(getString(R.string.action), actionType);
                    i.putExtra(getString(R.string.view_key), view);
                    i.putExtra(getString(R.string.registration_key), registration);
                    i.putExtra(getString(R.string.esc_opt_value), isEmailScan);
                    i.putExtra(getString(R.string.email), email);
                    startActivityForResult(i, RESULT_CODE_SSO_LOGIN);
                }
                break;
        }
    }

    /**
     * Shows progress, then asks the server for the OAuth settings. The response listener walks
     * every item and starts sign-in for each one whose context type matches. With no matching
     * item, or a domain type other than 1 or 2, the dialog is dismissed and nothing else happens.
     */
    public void connectAccount(final String email, final int domainType) {
        showDialog(true);
        CBAccountRequests.getOauthSettings(new Response.Listener<CBApiKeysBean>() {
            @Override
            public void onResponse(final CBApiKeysBean response) {

                // Dismissed before sign-in starts, because the Google path finishes this activity
                // right away.
                showDialog(false);

                if (domainType == 1) {
                    for (CBApiKeysBean.Item item : response.items) {
                        // Compared case-insensitively, so "gmail" or "GMAIL" from the server also
                        // matches. The loop does not break after a match.
                        if (item.contextType.equalsIgnoreCase("Gmail")) {
                            googleSignInProcess(item.clientKey, email, item.scopes);
                        }
                    }
                } else if (domainType == 2) {
                    for (CBApiKeysBean.Item item : response.items) {
                        if (item.contextType.equalsIgnoreCase("MicrosoftGraph")) {
                            microsoftSignInProcess(item.clientKey, email, item.scopes);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                showDialog(false);
                // Records a debug analytics event before asking the user to retry.
                JSONObject mixpanel = new JSONObject();
                try {
                    mixpanel.put("type", "failed fetching api keys");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CBAnalytics.getInstance().addMixpanelWithParam("debug event", mixpanel);
                // The dialog cannot be cancelled, so the user must choose. Try again calls
                // connectAccount again with the same email and domain type; close finishes the
                // activity.
                AlertDialog alertDialog = new AlertDialog.Builder(SingleSignOnLoginActivity.this)
                        .setPositiveButton(CBFont.getMuseo300Font(R.string.try_again), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                connectAccount(email, domainType);
                            }
                        })
                        .setNegativeButton(CBFont.getMuseo300Font(R.string.whatsnew_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setTitle(CBFont.getMuseo700Font(R.string.account_already_connected_two))
                        .setMessage(CBFont.getMuseo300Font(R.string.account_signup_failed))
                        .setCancelable(false)
                        .create();
                alertDialog.show();
                error.printStackTrace();
            }
        });
    }

    /**
     * Builds an AppAuth authorization-code request against Google's endpoints. The client ID comes
     * from resources, and the scopes come from the server item. access_type=offline asks Google
     * for a refresh token. The server's client key goes in as the audience parameter.
     */
    private void googleSignInProcess(String clientKey, String email, List<String> scopesList) {

        try {
            authorizationService = new AuthorizationService(this);

            AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
                    Uri.parse("https://accounts.google.com/o/oauth2/v2/auth"), // authorization endpoint
                    Uri.parse("https://www.googleapis.com/oauth2/v4/token")); // token endpoint

            Map<String, String> params = new HashMap<>();
            params.put("access_type", "offline");
            params.put("audience", clientKey);

            String clientID = getString(R.string.google_client_id);
            // The redirect is the resource value followed by ":/oauthredirect", a custom-scheme
            // URI that the browser hands back to the app.
            Uri redirectUri = Uri.parse(getString(R.string.google_redirect_url) + ":/oauthredirect");
            AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                    serviceConfig,
                    clientID,
                    "code",
                    redirectUri);

            AuthorizationRequest authRequest = builder.setScopes(scopesList)
                    .setAdditionalParameters(params)
                    .setLoginHint(!email.isEmpty() ? email : null)
                    .setPrompt("select_account")
                    .build();

            // The completion intent relaunches this activity with CLEAR_TOP. It carries no domain
            // type, so the new instance skips the onCreate switch, and onStart's checkIntent
            // handles the response. The client key is added so checkIntent can reuse it as the
            // audience.
            Intent intent = new Intent(this, SingleSignOnLoginActivity.class);
            intent.putExtra(getString(R.string.view_key), view);
            intent.putExtra(getString(R.string.registration_key), registration);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (isRegistrationProcess) {
                // Registration passes 200 when email scan is on and 10 otherwise. Outside
                // registration the email is forwarded instead.
                intent.putExtra(getString(R.string.context_type_value), isEmailScan ? 200 : 10);
            } else {
                intent.putExtra(getString(R.string.email), email);
            }
            intent.putExtra(getString(R.string.esc_opt_value), isEmailScan);
            intent.putExtra(getString(R.string.client_key), clientKey);

            int flags = 0;
            // From Android 12 a PendingIntent must declare its mutability. It is made mutable so
            // the authorization response can be filled into it when it fires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_MUTABLE;
            }
            // Using the request's hash as request code gives each authorization request its own
            // PendingIntent, instead of matching an earlier one with the same intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, authRequest.hashCode(), intent, flags);

            authorizationService.performAuthorizationRequest(authRequest, pendingIntent);
            authorizationService.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This instance finishes whether the launch worked or threw. The response is handled
            // by the instance the PendingIntent starts.
            finish();
        }
    }


    /**
     * Runs the ADAL interactive flow against the common Microsoft authority. The email is the
     * required displayable user ID. PromptBehavior.Always shows the prompt even when a session
     * exists. Only the returned authorization code is used; it goes to the backend through the
     * branch chosen by isRegistrationProcess.
     */
    private void microsoftSignInProcess(String clientKey, String email, List<String> scopesList) {
        // Removes the first "offline_access" entry from the list the server returned, so the
        // scopes array handed to ADAL no longer contains it.
        scopesList.remove("offline_access");

        String[] scopes = new String[scopesList.size()];
        scopes = scopesList.toArray(scopes);

        // Cookies are cleared before the flow starts so the sign-in page cannot silently reuse a
        // session left in the WebView.
        logoutMicrosoft();

        UserIdentifier userIdentifier = new UserIdentifier(email, UserIdentifier.UserIdentifierType.RequiredDisplayableId);

        mAuthContext = new AuthenticationContext(this, AUTHORITY_URL, true, null);
        mAuthContext.acquireToken(this, scopes, null, clientKey, REDIRECT_URI, userIdentifier, PromptBehavior.Always, "", new AuthenticationCallback<AuthenticationResult>() {
            @Override
            public void onSuccess(AuthenticationResult result) {

                // An empty or missing result shows the generic alert, and pressing OK finishes the
                // activity.
                if (result != null && !result.getAuthCode().isEmpty()) {
                    try {
                        showDialog(true);
                        if (isRegistrationProcess) {
                            postSsoOauth(result.getAuthCode(), false);
                        } else {
                            postExternalPrincipalsOauth(result.getAuthCode(), false);
                        }
                    } catch (Exception e) {
                        showDialog(false);
                        showAlert(R.string.account_already_connected_two, R.string.account_already_connected_two, true);
                        e.printStackTrace();
                    }
                } else {
                    showDialog(false);
                    showAlert(R.string.account_already_connected_two, R.string.account_already_connected_two, true);
                }
            }

            @Override
            public void onError(Exception exc) {
                showDialog(false);
                // Only the exact message "Access denied" is shown to the user, in an alert that
                // finishes on OK. Any other error finishes the activity at once.
                if ("Access denied".equals(exc.getMessage())) {
                    showAlert(R.string.account_already_connected_two, exc.getMessage());
                } else {
                    finish();
                }
                exc.printStackTrace();
            }
        });
    }

    /**
     * Sends the sign-in code to the account-creation endpoint. isCbGmailApp is true from the
     * Google path and false from the Microsoft path. It also picks the network name shown on a 409
     * conflict.
     */
    private void postSsoOauth(String oauth, final boolean isCbGmailApp) {
        JSONObject ssoOauthJsonObj = new JSONObject();
        try {
            ssoOauthJsonObj.put("oAuthAccessToken", oauth);
            ssoOauthJsonObj.put("applicationName", "CircleBack");
            ssoOauthJsonObj.put("applicationVersion", CBUtil.getApplicationVersion());
            ssoOauthJsonObj.put("osName", CBConfig.OS_NAME);
            ssoOauthJsonObj.put("isEmailScan", isEmailScan);
            ssoOauthJsonObj.put("osVersion", CBUtil.getOSVersion());
            ssoOauthJsonObj.put("isCbGmailApp", isCbGmailApp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CBAccountRequests.postOauth(ssoOauthJsonObj, new Response.Listener<CBSSOLoginBean>() {
            @Override
            public void onResponse(CBSSOLoginBean response) {

                showDialog(false);

                if (response != null) {
                    // A non-null response logs the user in. It stores the returned email as both
                    // selected and master signature email, saves the token, email and password,
                    // and registers a sync account before moving on.
                    CBAccountManager.isCreateAccount = true;

                    CBPreferences.saveSigCapSelectedEmail(response.email);
                    CBPreferences.saveSigCapMasterEmail(response.email);
                    CBPreferences.saveBenefitsRemindLater();
                    CBAccountManager.loginSuccess(response.token, response.email, response.password);

                    CBAccountManager.addSyncAccount(SingleSignOnLoginActivity.this);

                    JSONObject mixpanel = new JSONObject();
                    try {
                        mixpanel.put("type", "sso");
                        mixpanel.put("network", "gmail");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CBAnalytics.getInstance().addMixpanelWithParam("account created successfully", mixpanel);

                    // Runtime permissions exist only from API 23. Below that, or with contacts
                    // permission already granted, the user goes straight to WelcomeActivity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(SingleSignOnLoginActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                        Intent intent = new Intent(SingleSignOnLoginActivity.this, ContactsAccessActivity.class);
                        intent.putExtra("CALLED_CLASS_NAME", "Login");
                        startActivity(intent);
                    } else {
                        Intent i = new Intent(SingleSignOnLoginActivity.this, WelcomeActivity.class);
                        i.putExtra(getString(R.string.esc_opt_value), isEmailScan);
                        startActivity(i);
                    }
                    accountConnected = true;
                    setResult(Activity.RESULT_OK);
                    finish();
                    // finish only schedules teardown, so the activity is still a valid context for
                    // the logger here.
                    AppEventsLogger.newLogger(SingleSignOnLoginActivity.this).logEvent("onboarding login");
                    if (registration) {
                        if(!isEmailScan){
                        }
                    }
                } else {
                    // A null response leaves the activity open with the dialog already dismissed.
                    Toast.makeText(SingleSignOnLoginActivity.this, "Email address already exists", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showDialog(false);
                // A 409 conflict shows the multiple-user message filled with the Gmail or
                // Microsoft network name. Any other status, or no network response at all, shows
                // the generic alert that finishes on OK.
                if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
                    String networkName = isCbGmailApp ? getString(R.string.cs_connect_different_gmail) : getString(R.string.cs_connect_different_microsoft);
                    switch (error.networkResponse.statusCode) {
                        case 409:
                            showAlert(R.string.account_already_connected_two, String.format(SingleSignOnLoginActivity.this.getString(R.string.account_multiple_user), networkName));
                            break;
                        case 500:
                            showAlert(R.string.network_error, SingleSignOnLoginActivity.this.getString(R.string.account_signup_failed));
                            break;
                    }
                } else {
                    showAlert(R.string.account_already_connected_two, R.string.account_already_connected_two, true);
                }
            }
        });
    }

    /**
     * Sends the sign-in code to the external-principals endpoint to add the account as a source.
     * The fields match postSsoOauth.
     */
    private void postExternalPrincipalsOauth(String oauth, final boolean isCbGmailApp) {

        JSONObject ssoOauthJsonObj = new JSONObject();
        try {
            ssoOauthJsonObj.put("applicationName", "CircleBack");
            ssoOauthJsonObj.put("applicationVersion", CBUtil.getApplicationVersion());
            ssoOauthJsonObj.put("oAuthAccessToken", oauth);
            ssoOauthJsonObj.put("isCbGmailApp", isCbGmailApp);
            ssoOauthJsonObj.put("isEmailScan", isEmailScan);
            ssoOauthJsonObj.put("osName", CBConfig.OS_NAME);
            ssoOauthJsonObj.put("osVersion", CBUtil.getOSVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }

        CBAccountRequests.postExternalPrincipalsOauth(ssoOauthJsonObj, new Response.Listener<CBExternalPrincipalsOauthBean>() {
            @Override
            public void onResponse(CBExternalPrincipalsOauthBean response) {

                // Only a non-empty authUserId counts as success and triggers the network refresh.
                // Otherwise only the dialog is dismissed and the activity stays open.
                if (!CBUtil.isEmpty(response.authUserId)) {
                    JSONObject mixpanel = new JSONObject();
                    try {
                        mixpanel.put("type", actionType.isEmpty() ? "new" : actionType);
                        mixpanel.put("state", "success");
                        mixpanel.put("view", "esc add");
                        mixpanel.put("network", isCbGmailApp ? "gmail" : "msgraph");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CBAnalytics.getInstance().addMixpanelWithParam("network authorization completed", mixpanel);
                    getConnectedNetworks();
                }
                // Runs right after getConnectedNetworks starts its fetch, not after it completes.
                showDialog(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showDialog(false);

                // A 409 conflict means this account is already connected. The alert names the
                // network and finishes on OK.
                if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
                    String networkName = isCbGmailApp ? getString(R.string.cs_connect_different_gmail) : getString(R.string.cs_connect_different_microsoft);
                    showAlert(R.string.account_already_connected_two, String.format(SingleSignOnLoginActivity.this.getString(R.string.account_exist), networkName));
                } else {
                    showAlert(R.string.account_already_connected_two, R.string.account_already_connected_two, true);
                }
            }
        });
    }

    /**
     * Refreshes the external sources. On success it calls CBSigCapManager.startFlashback, marks
     * the account connected, returns RESULT_OK and finishes. On error it only dismisses the dialog
     * and leaves the activity open.
     */
    private void getConnectedNetworks() {
        CBExternalPrincipalsManager.getInstance().fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener() {
            @Override
            public void fetched() {
                CBSigCapManager.startFlashback();
                showDialog(false);
                accountConnected = true;
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void error() {
                showDialog(false);
            }
        });
    }

    /**
     * Every result goes to ADAL first, whatever its request code, so its sign-in can complete.
     * Then the exchange result is handled: OK during registration finishes, OK otherwise refreshes
     * networks, and cancel finishes. Other result codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mAuthContext != null) {
            mAuthContext.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == RESULT_CODE_SSO_LOGIN && resultCode == RESULT_OK) {

            if (SingleSignOnLoginActivity.isRegistrationProcess) {
                finish();
            } else {
                showDialog(true);
                getConnectedNetworks();
            }
        } else if (requestCode == RESULT_CODE_SSO_LOGIN && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * Releases the AppAuth service if one was created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (authorizationService != null) {
            authorizationService.dispose();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A cold relaunch from the Google redirect carries the response in the launch intent.
        // Its data is cleared once checked, so returning to the foreground does not handle it again.
        checkIntent(getIntent());
        getIntent().setData(null);
    }

    /**
     * The new intent is checked directly and is not stored with setIntent, so getIntent in onStart
     * still returns the original launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        checkIntent(intent);
    }

    /**
     * Acts only on intents that carry data, meaning the redirect URI. An AppAuth response is
     * swapped at the token endpoint through CBTokenConnectionBuilder. The server_code from the
     * token response's extra parameters, not the access token, is what gets posted to the backend.
     */
    private void checkIntent(@Nullable final Intent intent) {
        if (intent != null && intent.getData() != null) {
            AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
            AuthorizationException ex = AuthorizationException.fromIntent(intent);
            if (response != null) {
                Map<String, String> params = new HashMap<>();
                // The audience is the client key that googleSignInProcess put into the completion
                // intent.
                params.put("audience", intent.getStringExtra(getString(R.string.client_key)));
                authorizationService = new AuthorizationService(this, new AppAuthConfiguration.Builder()
                        .setConnectionBuilder(new CBTokenConnectionBuilder()).build());
                authorizationService.performTokenRequest(response.createTokenExchangeRequest(params),
                        new AuthorizationService.TokenResponseCallback() {
                            @Override
                            public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
                                if (ex != null) {
                                    // A token-exchange error is only shown as a toast, and the
                                    // activity stays open.
                                    showToast(ex.getMessage());
                                } else {
                                    // A missing or empty server_code ends the flow with no message
                                    // at all.
                                    if (response != null && response.additionalParameters.get("server_code") != null
                                            && !response.additionalParameters.get("server_code").isEmpty()) {
                                        showDialog(true);
                                        if (SingleSignOnLoginActivity.isRegistrationProcess) {
                                            postSsoOauth(response.additionalParameters.get("server_code"), true);
                                        } else {
                                            postExternalPrincipalsOauth(response.additionalParameters.get("server_code"), true);
                                        }
                                    }
                                }
                            }
                        });
                authorizationService.dispose();
            } else if (ex != null) {
                showAlert(R.string.account_already_connected_two, R.string.account_already_connected_two, true);
            }
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, CBFont.getMuseo300Font(msg), Toast.LENGTH_LONG).show();
    }

    /**
     * Skips the alert entirely once the activity is finishing. The dialog cannot be cancelled, so
     * OK is the only way out, and it finishes the activity only when activateFinish is true.
     */
    private void showAlert(int title, int message, final boolean activateFinish) {
        if (!isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(SingleSignOnLoginActivity.this)
                    .setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (activateFinish) {
                                finish();
                            }
                        }
                    })
                    .setTitle(CBFont.getMuseo700Font(title))
                    .setMessage(CBFont.getMuseo300Font(message))
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        }
    }

    /**
     * Same guard as the other overload, but pressing OK always finishes the activity.
     */
    private void showAlert(int title, String message) {
        if (!isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(SingleSignOnLoginActivity.this)
                    .setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setTitle(CBFont.getMuseo700Font(title))
                    .setMessage(CBFont.getMuseo300Font(message))
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        }
    }

    /**
     * Each call with true creates a new dialog and overwrites pDialog, so only the latest dialog
     * can be dismissed. A hide request is ignored while finishing or when nothing is showing.
     */
    private void showDialog(boolean show) {
        if (show && !isFinishing()) {
            pDialog = ProgressDialog.show(this, "", CBFont.getMuseo300Font(R.string.loading));
        } else if (pDialog != null && pDialog.isShowing() && !isFinishing()) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Removes every WebView cookie, not only Microsoft's. createInstance must run before
     * CookieSyncManager.getInstance, which throws otherwise. sync then pushes the removal to
     * storage.
     */
    private void logoutMicrosoft() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }
}
