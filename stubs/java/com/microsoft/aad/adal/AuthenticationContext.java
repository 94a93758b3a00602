// Stand-in for the old ADAL sign-in API (Azure AD sign-in service): lets the app's code run here; no real sign-in.

package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Signs in without any UI or network: acquireToken always succeeds, handing back a generated
 * authorization code on the main thread. The code is "adal." + the login hint in URL-safe Base64
 * (no padding) + "." + a random UUID, so a replacement backend can tell which user it is for.
 */
public class AuthenticationContext {
    /** Nothing is kept: there is no authority to call and no token cache. */
    public AuthenticationContext(Context context, String authority, boolean validateAuthority,
                                 Object tokenCache) {
    }

    public void acquireToken(Activity activity, String[] scopes, String[] additionalScopes,
                             String clientId, String redirectUri, UserIdentifier userIdentifier,
                             PromptBehavior prompt, String extraQueryParameters,
                             final AuthenticationCallback<AuthenticationResult> callback) {
        String hint = userIdentifier == null || userIdentifier.getId() == null ? "" : userIdentifier.getId();
        final String code = "adal."
                + Base64.encodeToString(hint.getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
                + "." + UUID.randomUUID();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new AuthenticationResult(code));
            }
        });
    }

    /** Nothing to complete: no sign-in activity is started. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
