// Stand-in for the old ADAL sign-in API (Azure AD sign-in service): lets the app's code run here; no real sign-in.

package com.microsoft.aad.adal;

/**
 * The user to sign in, used as the login hint.
 */
public class UserIdentifier {
    public enum UserIdentifierType {
        RequiredDisplayableId
    }

    private final String mId;

    public UserIdentifier(String id, UserIdentifierType type) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
