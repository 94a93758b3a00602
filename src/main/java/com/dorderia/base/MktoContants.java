/*
 * Shared string constants: preference or config keys, API path templates and query fragments meant
 * for String.format, plus one mutable flag.
 */
package com.dorderia.base;

public final class MktoContants {
	public static final String MUNCHKINID = "mkto.munchkinid";

	public static final String SENDER_ID = "mkto.sender_id";

	public static final String ANDROID = "android";

	// Test device api related contasnts
	public static final String ADD_TEST_DEVICE_GET = "/api/v1/test_device?name=%s&token=%s&device_type=%s";

	/**
	 * Same path as the template above with a fourth %s, so String.format needs four arguments in
	 * the order name, token, device_type, push_token.
	 */
	public static final String ADD_TEST_DEVICE_WITH_PUSH_GET = "/api/v1/test_device?name=%s&token=%s&device_type=%s&push_token=%s";

	/**
	 * Same path as the two templates above, with no query string or placeholders.
	 */
	public static final String ADD_TEST_DEVICE = "/api/v1/test_device";

	/**
	 * Begins with '&', so it only fits after a query that already has a '?', and takes one %s
	 * argument; TOKEN below follows the same rule.
	 */
	public static final String DEVICE_TYPE = "&device_type=%s";

	public static final String TOKEN = "&token=%s";

	public static final String MKTO_NEW_USER = "mkto.newuser";

	public static final String MKTO_TESTDEVICE = "mkto.testDevice";

	public static final String MKTO_COUNTRY = "mkto.country";

	public static final String MKTO_CONTINENT = "mkto.continent";

	public static final String MKTO_CAMPAGIGN_ID = "mkto.campaignId";

	public static final String MKTO_DEVICE_NAME = "mkto.devicename";

	public static final String MKTO_PRIMARY = "mkto.primary";

	public static final String MKTO_LASTSYNC = "mkto.lastSync";

	public static final String MKTO_BUTTON_1 = "mkto.button.1";

	public static final String MKTO_BUTTON_2 = "mkto.button.2";

	public static final String MKTO_BUTTON_3 = "mkto.button.3";

	public static final String MKTO_SYNC_TIMEOUT = "mkto.syncTimeOut";

	public static final String MKTO_DUMMY_ACTION = "mkto.dummyAction";

	public static final String REPORT_ENDPOINT = "/report/events/";

	public static final String LAST_REPORT = "last_report";

	public static final String MKTO_GEO = "geo";

	/**
	 * Takes one %s argument, which fills the path segment before the trailing slash.
	 */
	public static final String INITGET = "/delivery/init/get/%s/";

	public static final String PUSH_TOKEN = "mkto.push_token";

	public static final String MKTO_INSTALL_DATE = "mkto_install_date";

	public static final String MKTO_VERSION_CODE = "version_code";

	public static final String MKTO_APP_CHECKPOINT = "mkt_app_open";

	public static final String MKTO_SESSION = "mkt_app_session";

	public static final String APPSECRET = "mkto.secretkey";

	/**
	 * Not final, so any code can change it at runtime; it starts as false.
	 */
	public static boolean isUnitTestApp = false;
}
