/*
 * Acts as the account authenticator for the app's account type: account creation is handed to an
 * onboarding screen, token requests are answered at once with no network call, and removal is
 * always allowed. The framework calls these methods through the binder that CBAuthenticatorService
 * exposes. No state is kept beyond the context used to build the onboarding intent.
 */
package com.fenratix.circleback.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenratix.circleback.OnboardingActivity;

public class CBAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public CBAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] features, Bundle options) throws NetworkErrorException {
        // Returns an intent instead of an account, so the caller launches OnboardingActivity,
        // which also gets the response object to report the result later. The intent goes into the
        // caller's options bundle and that same bundle is returned, so options must not be null.
        final Intent intent = new Intent(context, OnboardingActivity.class);
        intent.putExtra("authTokenType", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        options.putParcelable(AccountManager.KEY_INTENT, intent);
        return options;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String s) {
        // Account properties can't be edited, and any call fails with this exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        // Returns no bundle, so credentials are never checked.
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        Bundle result = new Bundle();
        // account must be non-null. The account type is always "com.fenratix", whatever type the
        // account has.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.fenratix");
        // The token is the fixed string "authToken" for every account and token type.
        result.putString(AccountManager.KEY_AUTHTOKEN, "authToken");
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        final Bundle result = new Bundle();
        // Reports that no feature is supported, whatever features were asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
        final Bundle result = new Bundle();
        // Any account may be removed.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }
}
