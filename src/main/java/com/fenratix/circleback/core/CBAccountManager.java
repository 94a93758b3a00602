/*
 * Holds the signed-in session for the whole app in static fields and keeps it in step with stored
 * preferences and with the system account used for contact sync. loginSuccess stores a new token,
 * isLogin and getTokenForAuthorizedRequest reload it from preferences when memory is empty, and
 * the header builders put it into authenticated requests. resume checks token expiry and, when the
 * token has expired, asks the server to renew it, falling back to a fresh login with the saved
 * credentials in redoLogin. Each outcome ends in loginSuccess or finishLogout and a status code
 * for the caller. addSyncAccount, checkSyncAccount and removeSyncAccount manage the Android
 * account that lets the contacts sync run.
 */
package com.fenratix.circleback.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.CBActivity;
import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.CBConfig;
import com.fenratix.circleback.CBListActivity;
import com.fenratix.circleback.OnboardingActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.CBLoginBean;
import com.fenratix.circleback.bean.CBTokenBean;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.data.CBSyncData;
import com.fenratix.circleback.request.CBAccountRequests;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CBAccountManager {

    /**
     * Cached result of isLogin; loginSuccess sets it true and finishLogout sets it false.
     */
    private static boolean isLogin;
    public static String email;
    public static CBTokenBean tokenBean;
    /**
     * In seconds, as addPeriodicSync expects: 12 × 60 × 60 = 43200, which is one sync every twelve
     * hours.
     */
    public static final long SYNC_INTERVAL = 12 * 60 * 60;
    public final static long SECONDS_PER_MINUTE = 60L;
    public final static long MINUTES_PER_HOUR = 60L;
    public static final String ACCOUNT_TYPE = "com.fenratix";
    /**
     * Cleared by loginSuccess once a login succeeds.
     */
    public static boolean isCreateAccount;

    /**
     * Saves the token as JSON with HTML escaping off, so characters such as "<" or "=" are stored
     * literally. When either credential is null, only the token is saved; resume and redoLogin
     * renew this way. When both are given, the user and password are stored as well. The email and
     * analytics identity change only when login is given, so a renewal keeps the current email.
     */
    public static void loginSuccess(CBTokenBean tokenBean, String login, String pass) {
        CBAccountManager.tokenBean = tokenBean;
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        if (login == null || pass == null) {
            CBPreferences.saveLoginToken(gson.toJson(tokenBean));
        } else {
            CBPreferences.saveNewLogin(gson.toJson(tokenBean), login, pass);
        }

        if (login != null) {
            CBAccountManager.email = login;
            CBAnalytics.getInstance().setIdentity(email);
            CBAnalytics.getInstance().setSuperProperties("Email", email);
        }
        CBPreferences.setMigrated(true);
        CBAnalytics.getInstance().identify();

        //This user account is confirmed
        isLogin = true;
        isCreateAccount = false; //clear
    }

    /**
     * Restores the session lazily: when the token or the email is missing in memory, both are
     * reloaded from preferences. If no token is stored it returns false without touching the
     * cached flag. A token that cannot be parsed leaves tokenBean as it was, so the flag then
     * follows whether any token is held. Once both values are in memory, the cached flag is
     * returned without reading storage.
     */
    public static boolean isLogin() {
        if (tokenBean == null || email == null) {
            email = CBPreferences.getLoginUser();
            String tokenJson = CBPreferences.getLoginToken();
            if (tokenJson == null) {
                return false;
            }

            try {
                tokenBean = new Gson().fromJson(tokenJson, CBTokenBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            isLogin = tokenBean != null;
        } else {
            return isLogin;
        }

        return isLogin;

    }

    /**
     * Returns the raw token value for the Authorization header, reloading it from preferences when
     * memory lacks the token or the email. If nothing is stored it returns an empty string. When
     * the current screen is a CBActivity or CBListActivity, it also opens onboarding with the task
     * cleared.
     */
    public static String getTokenForAuthorizedRequest() {
        String token;
        if (tokenBean == null || email == null) {
            String tokenJson = CBPreferences.getLoginToken();
            if (tokenJson == null) {
                if (CBApplication.mCurrentActivity instanceof CBActivity || CBApplication.mCurrentActivity instanceof CBListActivity) {
                    Intent loginIntent = new Intent(CBApplication.mCurrentActivity, OnboardingActivity.class);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    CBApplication.mCurrentActivity.startActivity(loginIntent);
                }
                token = "";
            } else {
                tokenBean = new Gson().fromJson(tokenJson, CBTokenBean.class);
                token = tokenBean.value;
            }
        } else {
            token = tokenBean.value;
        }
        return token;
    }

    /**
     * Full sign-out: optionally wipes local contact data, calls CBAccountRequests.logOutUser,
     * clears the session through finishLogout, and forgets the saved contact versions.
     */
    public static void doLogout(boolean deleteData) {
        if (deleteData) {
            CBData.getInstance().deleteForLogout();
        }

        CBAccountRequests.logOutUser();
        finishLogout();
        CBPreferences.saveLoginToken(null);
        CBDataManager.INSTANCE.clearSavedContactVersions();
        tokenBean = null;
    }

    /**
     * Cleanup after logging out.
     */
    public static void finishLogout() {
        CBPreferences.setDuplicateSuggestions(null);
        CBPreferences.setMissingIgnoredIds(null);
        CBPreferences.saveLoginToken(null);
        CBPreferences.savePassword(null);
        CBPreferences.saveSyncEnabled(false);
        CBSigCapData.getInstance().deleteForLogout();
        CBPreferences.saveDefaultAccountType(null);
        CBPreferences.saveDefaultAccountName(null);
        CBPreferences.saveInitialBackup(false);
        CBPreferences.saveBenefitsSkipped(false);
        CBPreferences.removeBenefitsRemindLater();

        removeSyncAccount(CBApplication.context());
        CBPreferences.saveSyncDialogStatus(true);
        CBPreferences.saveCBAccountCreated(false);
        // A filter that accepts every request cancels everything still queued, so Volley delivers
        // no responses from the old session.
        CBUtil.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        //forget the saved email address if signed in with SSO
        if (CBPreferences.isSignedInWithSSO()) {
            CBPreferences.removeLoginUser(); //remove old email address
            email = null;
        }
        tokenBean = null;
        isLogin = false;
        CBAnalytics.getInstance().reset();

    }

    /**
     * With no network it reports STATUS_CODE_NO_NETWORK and changes nothing. Otherwise the sync
     * account is checked first, then only the in-memory token is examined; it is not reloaded from
     * preferences here, and if it is missing the user is logged out. A live token reports OK at
     * once. An expired one is renewed with postUsersResume, and if that request fails, redoLogin
     * is tried.
     */
    public static void resume(final ResumeListener listener) {
        if (!CBUtil.isNetworkAvailable()) {
            listener.onComplete(ResumeListener.STATUS_CODE_NO_NETWORK); // No Network
            return;
        }

        checkSyncAccount();
        if (tokenBean != null) {
            long expireTime = CBUtil.getMilliFromDate(tokenBean.expiresOn);
            // Milliseconds left before expiry. For example, an expiry one hour ahead gives about
            // 3,600,000 and the session is kept, while any negative value means the token has run
            // out.
            long offset = (expireTime - CBUtil.getCurrentUTCMilli());
            boolean shouldLogout = offset < 0;
            if (shouldLogout) {
                CBAccountRequests.postUsersResume(new Response.Listener<CBLoginBean>() {
                    @Override
                    public void onResponse(CBLoginBean response) {
                        if (response == null) {
                            // Not logged in
                            CBAccountManager.finishLogout();
                            listener.onComplete(ResumeListener.STATUS_CODE_LOGOUT); // Logout
                        } else {
                            // Null credentials store only the new token and keep the current
                            // email.
                            CBAccountManager.loginSuccess(response.token, null, null);
                            listener.onComplete(ResumeListener.STATUS_CODE_OK); // OK
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        redoLogin(listener);
                    }
                });
            } else {
                listener.onComplete(ResumeListener.STATUS_CODE_OK); // OK
            }

        } else {
            finishLogout();
            listener.onComplete(ResumeListener.STATUS_CODE_LOGOUT); // Logout
        }
    }


    /**
     * Logs in again with the user and password kept in preferences. A reply leads to loginSuccess,
     * or to logout if the reply is null. On a request error, a debug analytics event is sent
     * first, and then the type of error decides the outcome.
     */
    private static void redoLogin(final ResumeListener listener) {
        CBAccountRequests.getUsersLogin(CBPreferences.getLoginUser(), CBPreferences.getLoginPass(),
                new Response.Listener<CBLoginBean>() {
                    @Override
                    public void onResponse(CBLoginBean response) {
                        if (response == null) {
                            // Not logged in
                            CBAccountManager.finishLogout();
                            listener.onComplete(ResumeListener.STATUS_CODE_LOGOUT); // Logout
                        } else {
                            CBAccountManager.loginSuccess(response.token, null, null);
                            listener.onComplete(ResumeListener.STATUS_CODE_OK); // OK
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        JSONObject props = new JSONObject();
                        try {
                            props.put("type", "re-login failed");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        CBAnalytics.getInstance().addMixpanelWithParam("debug event", props);

                        // An AuthFailureError logs out, and so does a NoConnectionError whose
                        // message contains "authentication".
                        if (!(error instanceof AuthFailureError)) {
                            if (error instanceof NoConnectionError && error.getMessage().contains("authentication")) {
                                CBAccountManager.finishLogout();
                                listener.onComplete(ResumeListener.STATUS_CODE_LOGOUT); // Logout
                            } else {
                                try {
                                    // Offer a retry
                                    if (CBApplication.mCurrentActivity != null && error.networkResponse.statusCode != 401) {
                                        AlertDialog alert = new AlertDialog.Builder(CBApplication.mCurrentActivity).setPositiveButton(CBFont.getMuseo300Font(R.string.retry),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        redoLogin(listener);
                                                        dialog.dismiss();
                                                    }
                                                }).setCancelable(false).setTitle(CBFont.getMuseo700Font(R.string.error)).setMessage(CBFont.getMuseo300Font(R.string.no_network_message)).create();
                                        alert.show();
                                    }
                                } catch (Exception exception) {
                                    //the network response may be missing; log out so the user can sign back in
                                    CBAccountManager.finishLogout();
                                    listener.onComplete(ResumeListener.STATUS_CODE_LOGOUT); // Logout
                                }
                            }
                        } else {
                            // AuthFailureError - show login error
                            CBAccountManager.finishLogout();
                            listener.onComplete(ResumeListener.STATUS_CODE_LOGOUT); // Logout
                        }
                    }
                });

    }

    /**
     * Return the {@link Account} object.
     *
     * @return the sync account for the logged in user
     */
    public static Account getSyncAccount() {
        // Falls back to the stored user name; if there is none either, the account is named
        // "CircleBack".
        if (CBAccountManager.email == null) {
            CBAccountManager.email = CBPreferences.getLoginUser();
        }

        return new Account(CBAccountManager.email == null ? "CircleBack" : CBAccountManager.email,
                ACCOUNT_TYPE);
    }

    /**
     * Add a dummy account to make CircleBack appear in the contacts sync settings. This will
     * enable you to change the settings of the sync adapter and to trigger preemptive syncs for
     * the desired accounts.
     *
     * @param context Context to get the account manager service
     * @return boolean of success
     */
    public static boolean addSyncAccount(Context context) {
        // Returns false when sync is off, when the account manager is unavailable, or when
        // addAccountExplicitly refuses, which it does if the account already exists; in that last
        // case no settings or sync schedule are applied again.
        if (!CBPreferences.isSyncEnabled()) {
            return false;
        }

        // get the account manager
        AccountManager accountManager = AccountManager.get(context);
        if (accountManager == null) {
            Log.d("log.circleback", "Could not get android account manager");
            return false;
        }

        // and add the new account
        Account account = getSyncAccount();
        boolean success = accountManager.addAccountExplicitly(account, "circleback", null);
        if (!success) {
            return false;
        }

        // set account sync settings
        ContentResolver contentResolver = context.getContentResolver();
        ContentProviderClient contactsClient = contentResolver.acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
        values.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
        // UNGROUPED_VISIBLE false hides this account's contacts that belong to no group;
        // SHOULD_SYNC true lets the sync run for the account.
        values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, false);
        values.put(ContactsContract.Settings.SHOULD_SYNC, true);
        // The insert is flagged CALLER_IS_SYNCADAPTER so the provider handles it as a sync adapter
        // write. A failed insert is only printed: sync is still enabled below and true is
        // returned. The client is released in finally on both paths.
        try {
            contactsClient.insert(
                    ContactsContract.Settings.CONTENT_URI.buildUpon().appendQueryParameter(
                            ContactsContract.CALLER_IS_SYNCADAPTER,
                            "true").build(),
                    values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            contactsClient.release();
        }

        // enable sync
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, Bundle.EMPTY, SYNC_INTERVAL);
        return true;
    }

    /**
     * Removes every account of ACCOUNT_TYPE, not only the current user's, then deletes all stored
     * sync ids. removeAccount is given no callback, so this returns without waiting for the
     * removal to finish.
     */
    public static void removeSyncAccount(Context context) {
        // get the account manager
        AccountManager accountManager = AccountManager.get(context);
        if (accountManager == null) {
            Log.d("log.circleback", "Could not get android account manager");
            return;
        }

        // get all the accounts for the circleback type
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        if (accounts == null) {
            return;
        }

        // remove all accounts
        for (Account ac : accounts) {
            accountManager.removeAccount(ac, null, null);
        }

        // remove all sync ids
        CBSyncData.deleteAll();
    }

    /**
     * Reports whether a sync account exists while sync is enabled. It returns false when sync is
     * off or there is no context, and true when the account manager cannot be reached. If no
     * account of the type is found, sync is switched off in preferences and the sync ids are
     * deleted before it returns false.
     */
    public static boolean checkSyncAccount() {
        if (!CBPreferences.isSyncEnabled()) {
            return false;
        }

        Context context = CBApplication.context();
        if (context == null) {
            return false;
        }

        // get the account manager
        AccountManager accountManager = AccountManager.get(context);
        if (accountManager == null) {
            Log.d("log.circleback", "Could not get android account manager");
            return true;
        }

        // get all the accounts for the circleback type
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length < 1) {
            CBPreferences.saveSyncEnabled(false);
            CBSyncData.deleteAll();
        }

        return accounts.length >= 1;
    }

    /**
     * The token comes from getTokenForAuthorizedRequest. With no stored token the header is
     * "CB-API " followed by nothing, and onboarding may be opened as a side effect.
     */
    public static Map<String, String> getAuthenticatedHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "CB-API " + getTokenForAuthorizedRequest());
        headers.put("User-Agent", CBConfig.REQ_USER_AGENT);
        headers.put("Accept", "application/json");
        headers.put("Accept-Language", "en;q=1");

        return headers;
    }

    /**
     * The same headers plus Content-Length, set to the body size the caller passes in.
     */
    public static Map<String, String> getAuthenticatedHeadersMultiPart(int size) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "CB-API " + getTokenForAuthorizedRequest());
        headers.put("User-Agent", CBConfig.REQ_USER_AGENT);
        headers.put("Accept", "application/json");
        headers.put("Accept-Language", "en;q=1");
        headers.put("Content-Length", String.valueOf(size));

        return headers;
    }

    /**
     * Wraps an error listener. On AuthFailureError it starts resume and, if that ends in logout
     * while a screen is active, opens onboarding with the task cleared. The wrapped listener is
     * called for every error without waiting for resume's network calls.
     */
    public static Response.ErrorListener getAuthenticatedErrorListener(final Response.ErrorListener errorListener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof AuthFailureError) {
                    CBAccountManager.resume(new ResumeListener() {
                        @Override
                        public void onComplete(int code) {
                            if (code == ResumeListener.STATUS_CODE_LOGOUT) { // Logout
                                if (CBApplication.mCurrentActivity != null) {
                                    Intent loginIntent = new Intent(CBApplication.mCurrentActivity, OnboardingActivity.class);
                                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    CBApplication.mCurrentActivity.startActivity(loginIntent);
                                }
                            }
                        }
                    });
                }

                errorListener.onErrorResponse(error);
            }
        };
    }

    /**
     * Outcome codes that resume and redoLogin pass to onComplete.
     */
    public interface ResumeListener {
        public static final int STATUS_CODE_NO_NETWORK = 0; // No Network
        public static final int STATUS_CODE_OK = 1; // OK
        public static final int STATUS_CODE_LOGOUT = -1; // Logout

        public void onComplete(int statusCode);
    }

}
