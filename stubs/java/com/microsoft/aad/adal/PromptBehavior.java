// Stand-in for the old ADAL sign-in API (Azure AD sign-in service): lets the app's code run here; no real sign-in.

package com.microsoft.aad.adal;

/**
 * When the sign-in prompt is shown. Here no prompt is ever shown.
 */
public enum PromptBehavior {
    Always
}
