// Stand-in for the old ADAL sign-in API (Azure AD sign-in service): lets the app's code run here; no real sign-in.

package com.microsoft.aad.adal;

/**
 * The result of a sign-in: the authorization code the app exchanges with its backend.
 */
public class AuthenticationResult {
    private final String mAuthCode;

    AuthenticationResult(String authCode) {
        mAuthCode = authCode;
    }

    public String getAuthCode() {
        return mAuthCode;
    }
}
