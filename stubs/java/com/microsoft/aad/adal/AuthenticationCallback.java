// Stand-in for the old ADAL sign-in API (Azure AD sign-in service): lets the app's code run here; no real sign-in.

package com.microsoft.aad.adal;

/**
 * Receives the outcome of AuthenticationContext.acquireToken.
 */
public interface AuthenticationCallback<T> {
    void onSuccess(T result);

    void onError(Exception exc);
}
