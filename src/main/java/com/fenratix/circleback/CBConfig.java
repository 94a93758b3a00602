package com.fenratix.circleback;

/**
 * App-wide constants sent to the backend and used for store links.
 */
public final class CBConfig {

    public static final String OS_NAME = "Android";

    /** Appended as-is to the login URL, so it carries its own separator. */
    public static final String REQ_OS_NAME = "&osName=" + OS_NAME;

    public static final String REQ_USER_AGENT = "ContactsCircle (" + OS_NAME + ")";

    public static final String APP_STORE_URL = "https://play.google.com/store/apps/details?id=com.fenratix.circleback";

    private CBConfig() {
    }
}
