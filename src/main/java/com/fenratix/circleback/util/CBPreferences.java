/*
 * Keeps app-wide settings and session values in one private SharedPreferences file, opened lazily
 * by getAppPreference and reused by every accessor in the class. Most accessors are one-key pairs:
 * a setter writes through an editor, usually with commit and in three places with apply, and a
 * getter reads back with a fixed default when the key is absent. A few methods compute instead of
 * copying. isLogDeleteRequired throttles log cleanup to once per half day, and getUniqueId derives
 * and caches a hashed device identifier. The remind-later and fetch-from-server pairs store a
 * future deadline and compare it with the clock. The public isContactListNew flag is rewritten as
 * a side effect of reading or writing the contact timestamps.
 */
package com.fenratix.circleback.util;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.fenratix.circleback.CBApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is used as a Global state Provider whenever there is a need to store any value for the session<br/>
 * Any change to the value here can be reflected every where
 *
 */

public class CBPreferences {
	/**
	 * These key names are public so other code can read or write the same entries directly.
	 * Renaming a string would leave values stored under the old name unreachable.
	 */
	public static final String APP_PREFERENCE_DEFAULT_ACCOUNT = "app_preference_default_account";
	/**
	 * This is the only file name resolveInstance-style reopening uses: every getter and setter
	 * below goes through it. Changing it makes every value stored so far invisible, so the app
	 * behaves as on a fresh install.
	 */
	private static final String APP_PREFERENCE_NAME = "app_preference";
	public static final String APP_PREFERENCE_SYNC_NAME = "app_preference_sync";
	public static final String KEY_DEFAULT_ACCOUNT_TYPE = "key_default_account_type";
	public static final String KEY_DEFAULT_ACCOUNT_NAME = "key_default_account_name";
	public static final String KEY_DEFAULT_MERGED_ACCOUNTS = "key_default_merged_accounts";
	public static final String KEY_SYNC_DATE_TIME = "key_sync_date_time";

	/**
	 * This is the cached handle to the preference file. It stays null until the first
	 * getAppPreference call or an explicit resetInstance, and every accessor then reuses it.
	 */
	private static SharedPreferences preferences;
    
    private static final String KEY_WELCOME_COMPLETE ="key_welcome_complete";
	private static final String KEY_LAST_CONTACT_UPDATED = "key_last_contact_updated";
	private static final String KEY_LAST_CONTACT_SHARED_UPDATED = "key_last_contact_shared_updated";
	private static final String KEY_LAST_LOG_DELETE_TIME = "key_last_log_delete_time";
	/**
	 * The stored key text itself carries the suffix. A new suffix therefore reads as never seen,
	 * and the help is shown again even to users who dismissed it under the old key.
	 */
	private static final String KEY_DUPE_HELP_SEEN = "key_dupe_help_seen_v1_1";
	private static final String KEY_SIQ_HELP_SEEN = "key_siq_help_seen_v2";
	private static final String KEY_ESC_HELP_SEEN = "key_esc_help_seen";
    private static final String KEY_ESC_THANK_YOU = "key_esc_thank_you";
	private static final String KEY_SYNC_ENABLED = "key_sync_enabled";
	private static final String KEY_LOGIN_PASS = "key_login_pass";
	/**
	 * Like the help keys, the flag lives under this exact string. getWhatsNew defaults to true for
	 * any install that has never written it.
	 */
	private static final String KEY_WHATSNEW_10 = "key_whatsnew_10";
	private static final String KEY_CONTACT_SAVER_STATE = "key_contact_saver_state";
	private static final String KEY_SIGCAP_SORT_ORDER = "key_sigcap_sort_order";
	private static final String KEY_SIQUPDATE_SORT_ORDER = "key_siqupdate_sort_order";
	private static final String KEY_SIGCAP_MASTER_EMAIL = "key_sigcap_master_email";
	private static final String KEY_SIGCAP_SELECTED_EMAIL = "key_sigcap_selected_email";
	private static final String KEY_SIGCAP_SELECTED_PRINCIPAL_ID = "key_sigcap_selected_account_principal";
	private static final String KEY_SIGCAP_DEEPLINK = "key_sigcap_deeplink";
	private static final String KEY_SIGCAP_LIST_DEEPLINK = "key_sigcap_list_deeplink";
	private static final String KEY_ACCOUNT_CREATED_1 = "key_account_created_1";
	private static final String KEY_SIGCAP_SAVED_CONTACTS_COUNT = "key_sigcap_saved_contacts_count";
	private static final String KEY_SESSION_COUNT = "key_session_count";
    private static final String KEY_CONTACT_PERMISSION = "key_contact_permission";
	private static final String KEY_CAMERA_PERMISSION = "key_camera_permission";
	private static final String KEY_BENEFITS_SKIP = "key_benefits_skip";
	private static final String KEY_BENEFITS_REMIND_LATER = "key_benefits_remind_later";
	private static final String KEY_FETCH_UPDATE_FROM_SERVER = "key_fetch_update_from_server";
	private static final String KEY_SIGNEDIN_SSO = "key_signedin_sso";
	private static final String KEY_SSO_CONTEXT_TYPE = "key_sso_context_type";
    private static final String KEY_SYNC_DIALOG_STATUS = "key_sync_dialog_status";
	/**
	 * Unlike most neighbours this key has no "key_" prefix. Keep the literal as is so that
	 * versions already saved stay readable.
	 */
	private static final String KEY_CB_CORE_VERSION = "cb_core_version";
	private static final String KEY_FIRST_OPENED = "key_first_opened";
	private static final String KEY_MANUAL_FLASH_MODE = "key_manual_flash_mode";
	private static final String KEY_INITIAL_BACKUP = "key_initial_backup";
	private static final String K_CONTEXT_VALUE = "contextValue";
	private static final String KEY_LAST_BUSINESS_CARD_UPDATED = "key_last_business_card_updated";
	private static final String KEY_LAST_CONTACT_IMAGES_UPDATED = "key_last_contact_images_updated";
	private static final String KEY_LAST_NAB_UPLOADED = "key_last_nab_uploaded";
	private static final String KEY_ADVANCE_SETTINGS_ENABLED = "key_advance_settings_enabled";
	private static final String KEY_LOG_REQUEST = "key_log_request";
	private static final String KEY_LOG_SYNC_REQUEST = "key_log_sync_request";
	private static final String KEY_LOG_BACKUP_REQUEST = "key_log_backup_request";
	private static final String KEY_CONTACT_SORT_ORDER = "contact_sort_order";
	private static final String KEY_DEFAULT_BUBBLE_ORDER = "default_bubble_order";

	private static final String KEY_LOGIN_TOKEN = "key_login_token";
	private static final String KEY_LOGIN_USER = "key_login_user";
	private static final String KEY_UNIQUE_ID = "key_unique_id";

	/*Adjust tracker parameters*/
	private static final String KEY_ADJUST_TRACKER_NAME = "key_adjust_tracker_name";
	private static final String KEY_ADJUST_TRACKER_TOKEN="key_adjust_tracker_token";
	private static final String KEY_ADJUST_NETWORK = "key_adjust_network";
	private static final String KEY_ADJUST_CAMPAIGN = "key_adjust_campaign";
	private static final String KEY_ADJUST_ADGROUP = "key_adjust_adgroup";
	private static final String KEY_ADJUST_CREATIVE = "key_adjust_creative";
	private static final String KEY_ADJUST_CLICKLABEL = "key_adjust_clickLabel";

	/*Variables for session preferences*/


	private static final String K_DEVICE_ID = "device_id";
	private static final String K_CONTACT_IDS = "raw_contact_Ids";
	private static final String K_NEW_NAB_USERID = "new_nab_user_id";
	private static final String K_NAB_IDS = "nab_contact_Ids";
	private static final String K_DUPES_SUGGESTIONS_IDS = "duplicate_suggestions_ids";
	private static final String K_DELETED_CONTACTS_IDS = "deleted_contacts_ids";
	private static final String K_SAVED_SIGNATURES_IDS = "saved_signatures_ids";
	private static final String K_IGNORE_SUGGESTION_IDS = "ignore_Suggestion_ids";
	private static final String K_SAVED_SUGGESTION_IDS = "saved_Suggestion_ids";
	private static final String K_IGNORE_SIGNATURES_IDS = "ignore_signatures_ids";
	private static final String K_LOCAL_BACKUP ="local_backups";
	private static final String K_GROUP_FAVORITE_ID = "id_favorite";
	private static final String K_GROUP_ARCHIVE_ID= "ic_archive";
	private static final String K_RATE_VISIBLE_END_TIME= "rate_visible_end_time";
	private static final String K_SHOW_RATE_DIALOG= "show_rate_dialog";
	private static final String K_NAB_UPLOADED_CONTACT_LIST= "contactsList";
	private static final String K_MISSING_IDS = "missing_ignored_ids";
	private static final String K_RAW_HASHES = "nab_cb_hashes";
	private static final String K_IS_MIGRATED = "isMigrated";
	private static final String K_PARSE_CONTACTS_FROM_NAB_LIST= "parseContactsFromNab";

	/**
	 * Starts true when the class loads. After that it holds time==0 from whichever of the four
	 * contact-timestamp methods ran last. The regular and shared timestamps both write it, so the
	 * most recent call wins regardless of which timestamp it concerned.
	 */
	public static boolean isContactListNew = true;

	/**
	 * Opens the file on first use only. Later calls return the same handle until resetInstance
	 * replaces it.
	 */
	public static SharedPreferences getAppPreference(){
		if(null == preferences){
			resetInstance();
		}
		return preferences;
	}

	/**
	 * Reopens the file through the application instance, so it relies on
	 * CBApplication.getInstance() returning a usable context. The platform hands back the same
	 * SharedPreferences object for the same name, so a second call does not lose unsaved data.
	 */
	public static void resetInstance(){
		preferences = CBApplication.getInstance().getSharedPreferences(APP_PREFERENCE_NAME,Context.MODE_PRIVATE);
	}


	/**
	 * commit writes synchronously on the calling thread and returns a success flag, which is
	 * discarded here as in every commit call in this class.
	 */
	public static void saveLoginToken(String token) {
		getAppPreference().edit().putString(KEY_LOGIN_TOKEN, token).commit();
	}

	/**
	 * Returns null, not an empty string, when no token was ever saved. Callers can therefore test
	 * for null to detect a missing login.
	 */
	public static String getLoginToken() {
		return getAppPreference().getString(KEY_LOGIN_TOKEN, null);
	}

	public static String getLoginUser() {
		return getAppPreference().getString(KEY_LOGIN_USER, null);
	}

	/**
	 * apply updates the in-memory copy at once and writes to disk later, so getLoginUser returns
	 * null right after this call. Token and password are left in place.
	 */
	public static void removeLoginUser(){
		getAppPreference().edit().remove(KEY_LOGIN_USER).apply();
	}
	public static void saveLogDeleteTime(long time) {
		getAppPreference().edit().putLong(KEY_LAST_LOG_DELETE_TIME, time).commit();
	}

	/**
	 * A timestamp of 0 marks the contact list as new. Saving 0 therefore resets the flag to true,
	 * and any other value sets it to false.
	 */
	public static void saveLastContactUpdated(long time) {
		isContactListNew = (time==0);
		getAppPreference().edit().putLong(KEY_LAST_CONTACT_UPDATED, time).commit();
	}

	/**
	 * The default 0 means a fresh install reads 0 here and flips isContactListNew to true, even if
	 * the flag had been false in memory.
	 */
	public static long getLastContactUpdated() {
		long time = getAppPreference().getLong(KEY_LAST_CONTACT_UPDATED, 0);
		isContactListNew = (time==0);
		return time;
	}
	/**
	 * Writes the same isContactListNew flag as the non-shared timestamp. Saving 0 here marks the
	 * list new even when the other timestamp is non-zero.
	 */
	public static void saveLastContactSharedUpdated(long time) {
		isContactListNew = (time==0);
		getAppPreference().edit().putLong(KEY_LAST_CONTACT_SHARED_UPDATED, time).commit();
	}

	public static long getLastContactSharedUpdated() {
		long time = getAppPreference().getLong(KEY_LAST_CONTACT_SHARED_UPDATED, 0);
		isContactListNew = (time==0);
		return time;
	}
	/**
	 * Plain timestamp pair with no side effect on isContactListNew. It reads 0 until the first
	 * save.
	 */
	public static void saveLastContactImagesUpdated(long time) {
		getAppPreference().edit().putLong(KEY_LAST_CONTACT_IMAGES_UPDATED, time).commit();
	}

	public static long getLastContactImagesUpdated() {
		return getAppPreference().getLong(KEY_LAST_CONTACT_IMAGES_UPDATED, 0);
	}
	public static void saveLastBusinessCardImagesUpdated(long time) {
		getAppPreference().edit().putLong(KEY_LAST_BUSINESS_CARD_UPDATED, time).commit();
	}

	public static long getLastBusinessCardImagesUpdated() {
		return getAppPreference().getLong(KEY_LAST_BUSINESS_CARD_UPDATED, 0);
	}
	public static void saveLastNabUploaded(long time) {
		getAppPreference().edit().putLong(KEY_LAST_NAB_UPLOADED, time).commit();
	}

	public static long getLastNabUploaded() {
		return getAppPreference().getLong(KEY_LAST_NAB_UPLOADED, 0);
	}

	/**
	 * Decides whether logs are due for deletion and restamps the clock whenever it answers true.
	 * The caller should act on a true result, because asking again immediately gives false. Trace:
	 * with no stored time the method returns true and saves now (T). A call at T+11h returns
	 * false. A call at T+13h returns true and saves T+13h as the new stamp.
	 */
	public static boolean isLogDeleteRequired() {
		long lastUpdateTime = getAppPreference().getLong(KEY_LAST_LOG_DELETE_TIME, 0);
		long currentTime = System.currentTimeMillis();
		boolean shouldLogDelete;
		// Zero means no deletion has been recorded yet, so the first ever call always asks for
		// deletion.
		if (lastUpdateTime == 0) {
			shouldLogDelete = true;
			saveLogDeleteTime(currentTime);
		} else {
			// If the time difference is more than 12 hours then delete the logs.
			if (lastUpdateTime + AlarmManager.INTERVAL_HALF_DAY < currentTime) {
				shouldLogDelete = true;
				saveLogDeleteTime(currentTime);
			} else {
				shouldLogDelete = false;
			}
		}
		return shouldLogDelete;
	}

	public static String getLoginPass(){
		return getAppPreference().getString(KEY_LOGIN_PASS, null);
	}
	
	/**
	 * Chains all three puts on one editor, so they are written together in a single commit rather
	 * than as three separate writes.
	 */
	public static void saveNewLogin(String login_token, String login_user, String login_pass) {
		getAppPreference().edit().putString(KEY_LOGIN_TOKEN, login_token).putString(KEY_LOGIN_USER, login_user).putString(KEY_LOGIN_PASS, login_pass).commit();
	}

	public static void savePassword(String password) {
		getAppPreference().edit().putString(KEY_LOGIN_PASS, password).commit();

	}


	 /**
	  * Computes the identifier once and then always returns the stored value. A later change of
	  * the underlying device identifier has no effect until the preference data is cleared.
	  */
	 public static String getUniqueId() {
		 String uniqueId = getAppPreference().getString(KEY_UNIQUE_ID, null);
		 if(uniqueId == null){
			 // Uses the hardware serial unless it reads exactly "unknown", in which case it falls
			 // back to the secure ANDROID_ID setting. Only the chosen string is then hashed.
			 String serialNumber = Build.SERIAL.equals("unknown") ? Settings.Secure.getString(CBApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID) : Build.SERIAL;
			 // The raw identifier is passed through CBCryptoUtils.sha1Hash and only the result is
			 // stored, so the plain serial or ANDROID_ID is never written to the file.
			 uniqueId = CBCryptoUtils.sha1Hash(serialNumber);
			 getAppPreference().edit().putString(KEY_UNIQUE_ID, uniqueId).commit();
		 }

		 return uniqueId;
	 }

	public static void saveAdvanceSettingsEnabled(boolean isEnabled) {
		getAppPreference().edit().putBoolean(KEY_ADVANCE_SETTINGS_ENABLED, isEnabled).commit();
	}

	public static boolean isAdvanceSettingsEnabled() {
		return getAppPreference().getBoolean(KEY_ADVANCE_SETTINGS_ENABLED, false);
	}
	
	public static void saveLogHttpRequest(boolean isEnabled) {
		getAppPreference().edit().putBoolean(KEY_LOG_REQUEST, isEnabled).commit();
	}
	
	/**
	 * The three logging switches default to true, so request, sync and backup logging are on until
	 * a save writes false.
	 */
	public static boolean isLogHttpRequest() {
		return getAppPreference().getBoolean(KEY_LOG_REQUEST, true);
	}
	
	public static void saveLogSyncRequest(boolean isEnabled) {
		getAppPreference().edit().putBoolean(KEY_LOG_SYNC_REQUEST, isEnabled).commit();
	}
	
	public static boolean isLogSyncRequest() {
		return getAppPreference().getBoolean(KEY_LOG_SYNC_REQUEST, true);
	}
	
	public static void saveLogBackupRequest(boolean isEnabled) {
		getAppPreference().edit().putBoolean(KEY_LOG_BACKUP_REQUEST, isEnabled).commit();
	}
	
	public static boolean isLogBackupRequest() {
		return getAppPreference().getBoolean(KEY_LOG_BACKUP_REQUEST, true);
	}

	public static void saveContactSortOrder(int sortOrder) {
		getAppPreference().edit().putInt(KEY_CONTACT_SORT_ORDER, sortOrder).commit();
	}

	public static int getContactSortOrder() {
		// Defaults to 1 when nothing is saved. The bubble order below defaults to 2. Callers
		// decide what those numbers mean.
		return getAppPreference().getInt(KEY_CONTACT_SORT_ORDER, 1);
	}
	public static void saveDefaultBubbleOrder(int order) {
		getAppPreference().edit().putInt(KEY_DEFAULT_BUBBLE_ORDER, order).commit();
	}

	public static int getDefaultBubbleOrder() {
		return getAppPreference().getInt(KEY_DEFAULT_BUBBLE_ORDER, 2);
	}

    public static void saveCBCoreVersion (String version) {
		getAppPreference().edit().putString(KEY_CB_CORE_VERSION, version).commit();
	}

	public static String getCBCoreVersion() {
		// Returns an empty string when absent. Saving null through putString removes the key on
		// this platform, so a null version also reads back as "".
		return getAppPreference().getString(KEY_CB_CORE_VERSION, "");
	}
    
    public static void saveWelcomeComplete(boolean welcome){
		getAppPreference().edit().putBoolean(KEY_WELCOME_COMPLETE, welcome).commit();
    }

	/**
	 * This flag and the similar flags below default to false, so the screens they guard count as
	 * not done until a save writes true.
	 */
	public static boolean isWelcomeComplete(){
		return getAppPreference().getBoolean(KEY_WELCOME_COMPLETE, false);
	}

	public static void saveDupeHelpSeen(boolean wasSeen){
		getAppPreference().edit().putBoolean(KEY_DUPE_HELP_SEEN, wasSeen).commit();
	}

	public static boolean isDupeHelpSeen(){
		return getAppPreference().getBoolean(KEY_DUPE_HELP_SEEN, false);
	}

	public static void saveSiqHelpSeen(boolean wasSeen){
		getAppPreference().edit().putBoolean(KEY_SIQ_HELP_SEEN, wasSeen).commit();
	}

	public static boolean isSiqHelpSeen(){
		return getAppPreference().getBoolean(KEY_SIQ_HELP_SEEN, false);
	}

	public static void saveEscHelpSeen(boolean wasSeen){
		getAppPreference().edit().putBoolean(KEY_ESC_HELP_SEEN, wasSeen).commit();
	}

	public static boolean isEscHelpSeen(){
		return getAppPreference().getBoolean(KEY_ESC_HELP_SEEN, false);
	}

	public static boolean isSyncEnabled() {
		return getAppPreference().getBoolean(KEY_SYNC_ENABLED, false);
	}

	public static void saveSyncEnabled(boolean isEnabled) {
		getAppPreference().edit().putBoolean(KEY_SYNC_ENABLED, isEnabled).commit();
	}

	public static void saveContactSaverStatus(int value){
		getAppPreference().edit().putInt(KEY_CONTACT_SAVER_STATE, value).commit();
	}

	public static int getContactSaverStatus(){
		return getAppPreference().getInt(KEY_CONTACT_SAVER_STATE, 0);
	}

	public static void saveSigCapSortOrder(int value){
		getAppPreference().edit().putInt(KEY_SIGCAP_SORT_ORDER, value).commit();
	}

	public static int getSigCapSortOrder(){
		return getAppPreference().getInt(KEY_SIGCAP_SORT_ORDER, 0);
	}

	public static void saveSIQUpdateSortOrder(int value){
		getAppPreference().edit().putInt(KEY_SIQUPDATE_SORT_ORDER, value).commit();
	}

	public static int getSIQUpdateSortOrder(){
		return getAppPreference().getInt(KEY_SIQUPDATE_SORT_ORDER, 0);
	}

	/**
	 * True until saveWhatsNew runs. That method can only write false, so nothing in this class
	 * turns the flag back on.
	 */
	public static boolean getWhatsNew(){
		return getAppPreference().getBoolean(KEY_WHATSNEW_10, true);
	}

	public static void saveWhatsNew(){
		getAppPreference().edit().putBoolean(KEY_WHATSNEW_10, false).commit();
	}

	public static void saveSigCapMasterEmail(String value){
		getAppPreference().edit().putString(KEY_SIGCAP_MASTER_EMAIL, value).commit();
	}

	/**
	 * String getters in this section default to "", so callers can test isEmpty() without a null
	 * check.
	 */
	public static String getSigCapMasterEmail(){
		return getAppPreference().getString(KEY_SIGCAP_MASTER_EMAIL, "");
	}

	public static void saveSigCapSelectedEmail(String value){
		getAppPreference().edit().putString(KEY_SIGCAP_SELECTED_EMAIL, value).commit();
	}

	public static String getSigCapSelectedEmail(){
		return getAppPreference().getString(KEY_SIGCAP_SELECTED_EMAIL, "");
	}

	public static void saveSigCapSelectedPrincipalId(String value){
		getAppPreference().edit().putString(KEY_SIGCAP_SELECTED_PRINCIPAL_ID, value).commit();
	}

	public static String getSigCapSelectedPrincipalId(){
		return getAppPreference().getString(KEY_SIGCAP_SELECTED_PRINCIPAL_ID, "");
	}

	public static boolean getSigCapDeeplink(){
		return getAppPreference().getBoolean(KEY_SIGCAP_DEEPLINK, false);
	}

	public static void saveSigCapDeeplink(boolean value){
		getAppPreference().edit().putBoolean(KEY_SIGCAP_DEEPLINK, value).commit();
	}

	public static boolean getSigCapListDeeplink(){
		return getAppPreference().getBoolean(KEY_SIGCAP_LIST_DEEPLINK, false);
	}

	public static void saveSigCapListDeeplink(boolean value){
		getAppPreference().edit().putBoolean(KEY_SIGCAP_LIST_DEEPLINK, value).commit();
	}

	public static boolean isCBAccountCreated(){
		return getAppPreference().getBoolean(KEY_ACCOUNT_CREATED_1, false);
	}

	public static void saveCBAccountCreated(boolean status){
		getAppPreference().edit().putBoolean(KEY_ACCOUNT_CREATED_1, status).commit();
	}

	/**
	 * Defaults to true, unlike the other ESC flags, so the thank-you counts as pending until set
	 * to false.
	 */
	public static boolean getEscShowThankYou(){
		return getAppPreference().getBoolean(KEY_ESC_THANK_YOU, true);
	}

	public static void setEscShowThankYou(boolean value){
		getAppPreference().edit().putBoolean(KEY_ESC_THANK_YOU, value).commit();
	}

	public static void saveSigCapSavedContactsCount(int count){
		getAppPreference().edit().putInt(KEY_SIGCAP_SAVED_CONTACTS_COUNT, count).commit();
	}

	public static int getSigCapSavedContactsCount(){
		return getAppPreference().getInt(KEY_SIGCAP_SAVED_CONTACTS_COUNT, 0);
	}

	/**
	 * Read-modify-write in two separate steps. With the default of 1, the first call stores 2: a
	 * fresh install reports 1, then 2 after one call, 3 after two.
	 */
	public static void saveSessionCount(){
		int sessionCount = getSessionCount();
		getAppPreference().edit().putInt(KEY_SESSION_COUNT, (sessionCount+1)).commit();
	}

	public static int getSessionCount(){
		// The default is 1 rather than 0, so the first session already counts as one before
		// anything is saved.
		return getAppPreference().getInt(KEY_SESSION_COUNT, 1);
	}

    public static boolean isContactPermission(){
        return getAppPreference().getBoolean(KEY_CONTACT_PERMISSION, false);
    }

    public static void saveContactPermission(boolean permission){
        getAppPreference().edit().putBoolean(KEY_CONTACT_PERMISSION, permission).commit();
    }

	public static boolean isCameraPermission(){
		return getAppPreference().getBoolean(KEY_CAMERA_PERMISSION, false);
	}

	public static void saveCameraPermission(boolean permission){
		getAppPreference().edit().putBoolean(KEY_CAMERA_PERMISSION, permission).commit();
	}

	public static boolean isBenefitsSkipped(){
		return getAppPreference().getBoolean(KEY_BENEFITS_SKIP, false);
	}

	public static void saveBenefitsSkipped(boolean permission){
		getAppPreference().edit().putBoolean(KEY_BENEFITS_SKIP, permission).commit();
	}

	/**
	 * Returns true once the clock has passed the stored deadline, not while the reminder is
	 * pending. With no saved deadline the default 0 makes it true at once.
	 */
	public static boolean isBenefitsRemindLater(){
		long remindLater =  getAppPreference().getLong(KEY_BENEFITS_REMIND_LATER, 0);
		return System.currentTimeMillis() > remindLater;
	}

	public static void saveBenefitsRemindLater(){
		// 7 × 86,400,000 ms = 604,800,000 ms, so isBenefitsRemindLater stays false for one week
		// after this call.
		long remindLater = System.currentTimeMillis() + (AlarmManager.INTERVAL_DAY * 7);
		getAppPreference().edit().putLong(KEY_BENEFITS_REMIND_LATER, remindLater).commit();
	}

	/**
	 * Removing the key restores the default of 0, so isBenefitsRemindLater returns true again
	 * right away. apply makes that visible in memory immediately.
	 */
	public static void removeBenefitsRemindLater(){
		getAppPreference().edit().remove(KEY_BENEFITS_REMIND_LATER).apply();
	}

	public static boolean isSignedInWithSSO(){
		return getAppPreference().getBoolean(KEY_SIGNEDIN_SSO, false);
	}

	public static void saveSignedInWithSSO(boolean permission){
		getAppPreference().edit().putBoolean(KEY_SIGNEDIN_SSO, permission).commit();
	}

	/**
	 * Builds a new empty HashSet on each call when the key is missing. A set returned from stored
	 * data must not be modified, per the SharedPreferences contract; copy it before editing.
	 */
	public static Set<String> getSsoContextTypes() {
		return getAppPreference().getStringSet(KEY_SSO_CONTEXT_TYPE, new HashSet<String>());
	}

	public static void saveSsoContextTypes(Set<String> contextTypes) {
		getAppPreference().edit().putStringSet(KEY_SSO_CONTEXT_TYPE, contextTypes).commit();
	}

    /**
     * Defaults to true, so the sync dialog counts as due until saveSyncDialogStatus(false) is
     * called.
     */
    public static boolean getSyncDialogStatus(){
        return getAppPreference().getBoolean(KEY_SYNC_DIALOG_STATUS, true);
    }

    public static void saveSyncDialogStatus(boolean status) {
        getAppPreference().edit().putBoolean(KEY_SYNC_DIALOG_STATUS, status).commit();
    }

    public static void saveDefaultAccountType(String defaultAccountType) {
        getAppPreference().edit().putString(KEY_DEFAULT_ACCOUNT_TYPE, defaultAccountType).commit();
    }

    public static String getDefaultAccountType() {
        // Both default-account getters return null when unset rather than "", unlike most string
        // getters in this class.
        return getAppPreference().getString(KEY_DEFAULT_ACCOUNT_TYPE, null);
    }

    public static void saveDefaultAccountName(String defaultAccountName) {
        getAppPreference().edit().putString(KEY_DEFAULT_ACCOUNT_NAME, defaultAccountName).commit();
    }

    public static String getDefaultAccountName() {
        return getAppPreference().getString(KEY_DEFAULT_ACCOUNT_NAME, null);
    }

	public static boolean isInitialBackup(){
		return getAppPreference().getBoolean(KEY_INITIAL_BACKUP, false);
	}

	public static void saveInitialBackup(boolean saved){
		getAppPreference().edit().putBoolean(KEY_INITIAL_BACKUP, saved).commit();
	}

    public static void saveManualFlashMode(int mode){
        getAppPreference().edit().putInt(KEY_MANUAL_FLASH_MODE, mode).commit();
    }

    public static int getManualFlashMode(){
        return getAppPreference().getInt(KEY_MANUAL_FLASH_MODE, 0);
    }

	public static void saveContextTypeValue(int type) {
		getAppPreference().edit().putInt(K_CONTEXT_VALUE, type).commit();
	}

	public static int getContextTypeValue() {
		// Defaults to 1 when no context type was saved.
		return getAppPreference().getInt(K_CONTEXT_VALUE, 1);
	}

	/**
	 * Same deadline pattern as the remind-later check: true once the saved time has passed, and
	 * true at first use because the default is 0.
	 */
	public static boolean isFetchUpdateFromServer(){
		long fetchFromServer = getAppPreference().getLong(KEY_FETCH_UPDATE_FROM_SERVER, 0);
		return System.currentTimeMillis() > fetchFromServer;
	}

	public static void saveFetchUpdateFromServer(){
		// INTERVAL_HOUR / 60 = 3,600,000 / 60 = 60,000 ms. The next fetch is therefore allowed one
		// minute after this call.
		long fetchFromServer = System.currentTimeMillis() + (AlarmManager.INTERVAL_HOUR / 60);
		getAppPreference().edit().putLong(KEY_FETCH_UPDATE_FROM_SERVER, fetchFromServer).commit();
	}

	/*
	* Gets and sets the new_nab_user_id from SharedPref
	*/

	public static String getNewNabUserId() {
		// The ID getters and setters from here on store opaque strings verbatim. This class never
		// parses or validates them, so their format is set by the code that writes them.
		return getAppPreference().getString(K_NEW_NAB_USERID, "");
	}

	public static void setNewNabUserId(String contactIds) {
		getAppPreference().edit().putString(K_NEW_NAB_USERID, contactIds).commit();
	}

	/*
	* Gets and sets the nab_contact_Ids from SharedPref
	*/

	public static String getNabIdsSet() {
		return getAppPreference().getString(K_NAB_IDS, "");
	}

	public static void setNabIdsSet(String nabIdsSet) {
		getAppPreference().edit().putString(K_NAB_IDS, nabIdsSet).commit();
	}

	/*
	* Gets and sets the raw_contact_Ids SharedPref
	*/

	public static String getContactIdsSet() {
		return getAppPreference().getString(K_CONTACT_IDS, "");
	}

	public static void setContactIdsSet(String contactIds) {
		// This is the only ID setter that uses apply instead of commit. The new value is readable
		// at once, but the disk write happens in the background.
		getAppPreference().edit().putString(K_CONTACT_IDS, contactIds).apply();
	}

	/*
	* Gets and sets the duplicate_suggestions_ids SharedPref
	*/

	public static String getDuplicateSuggestions() {
		return getAppPreference().getString(K_DUPES_SUGGESTIONS_IDS, "");
	}

	public static void setDuplicateSuggestions(String ids) {
		// Overwrites the whole stored string. Adding one ID means reading the current value,
		// changing it and saving it back in full.
		getAppPreference().edit().putString(K_DUPES_SUGGESTIONS_IDS, ids).commit();
	}

	/*
	* Gets and sets the deleted_contacts_ids SharedPref
	*/

	public static String getDeletedContactsIds() {
		return getAppPreference().getString(K_DELETED_CONTACTS_IDS, "");
	}

	public static void setDeletedContactsIds(String ids) {
		getAppPreference().edit().putString(K_DELETED_CONTACTS_IDS, ids).commit();
	}

	/*
	* Gets and sets the saved_signatures_ids SharedPref
	*/

	public static String getSavedSignaturesIds() {
		return getAppPreference().getString(K_SAVED_SIGNATURES_IDS, "");
	}

	public static void setSavedSignaturesIds(String ids) {
		getAppPreference().edit().putString(K_SAVED_SIGNATURES_IDS, ids).commit();
	}

	/*
	* Gets and sets the ignore_suggestion_ids SharedPref
	*/

	public static String getIgnoreSuggestionIds() {
		return getAppPreference().getString(K_IGNORE_SUGGESTION_IDS, "");
	}

	public static void setIgnoreSuggestionIds(String ids) {
		getAppPreference().edit().putString(K_IGNORE_SUGGESTION_IDS, ids).commit();
	}
	/*
	 * Gets and sets the saved duplicate suggestion ids
	 * */
	public static String getSavedSuggestionIds() {
		return getAppPreference().getString(K_SAVED_SUGGESTION_IDS, "");
	}

	public static void setSavedSuggestionIds(String ids) {
		getAppPreference().edit().putString(K_SAVED_SUGGESTION_IDS, ids).commit();
	}


	/*
	* Gets and sets the ignore_signatures_ids SharedPref
	*/

	public static String getIgnoreSignaturesIds() {
		return getAppPreference().getString(K_IGNORE_SIGNATURES_IDS, "");
	}

	public static void setIgnoreSignaturesIds(String ids) {
		getAppPreference().edit().putString(K_IGNORE_SIGNATURES_IDS, ids).commit();
	}
	/*
	* Gets and sets the local backups SharedPref
	*/

	public static String getBackups() {
		return getAppPreference().getString(K_LOCAL_BACKUP,"");
	}

	public static void setBackups(String backups) {
		// Backups are kept as a single string under one key. An empty string means none are
		// recorded.
		getAppPreference().edit().putString(K_LOCAL_BACKUP,backups).commit();
	}
	/*
	 * Gets and sets the group ids SharedPref
	*/

	public static String getGroupFavoriteId() {
		return getAppPreference().getString(K_GROUP_FAVORITE_ID,"");
	}

	public static void setGroupFavoriteId(String ids) {
		getAppPreference().edit().putString(K_GROUP_FAVORITE_ID,ids).commit();
	}

	public static String getGroupArchiveId() {
		return getAppPreference().getString(K_GROUP_ARCHIVE_ID,"");
	}

	public static void setGroupArchiveId(String ids) {
		getAppPreference().edit().putString(K_GROUP_ARCHIVE_ID,ids).commit();
	}

	/*
	* Gets and sets the ignored missing ids SharedPref
	*/

	public static String getMissingIgnoredIds() {
		return getAppPreference().getString(K_MISSING_IDS, "");
	}

	public static void setMissingIgnoredIds(String missingIds) {
		getAppPreference().edit().putString(K_MISSING_IDS, missingIds).commit();
	}

	/*
	* Gets and sets the NabCbHashes Map  SharedPref
	*/

	public static String getSBCRawHashesMap() {
		return getAppPreference().getString(K_RAW_HASHES, "");
	}

	public static void setSBCRawHashesMap(String b_card_hashes) {
		// The parameter name differs from the key constant, but the value is simply stored under
		// K_RAW_HASHES.
		getAppPreference().edit().putString(K_RAW_HASHES, b_card_hashes).commit();
	}

	/*
	* Gets and sets the isMigrated Boolean flag.
	*/

	public static boolean isMigrated(){
		// Defaults to false, so any install that has never called setMigrated reads as not
		// migrated.
		return getAppPreference().getBoolean(K_IS_MIGRATED,false);
	}

	public static void setMigrated(boolean isMigrated){
		getAppPreference().edit().putBoolean(K_IS_MIGRATED,isMigrated).commit();
	}

	/*
	* Gets and sets rate visible time in local Shared pref
	*/

	public static void setRateVisibleTime(Long endTime){
		// Takes a boxed Long, and putLong needs a primitive. Passing null throws
		// NullPointerException on unboxing.
		getAppPreference().edit().putLong(K_RATE_VISIBLE_END_TIME,endTime).commit();
	}

	public static Long getRateVisibleEndTime(){
		// The primitive default 0 is boxed on return, so callers never receive null from this
		// getter.
		return getAppPreference().getLong(K_RATE_VISIBLE_END_TIME,0);
	}

	public static void setShowRateDialog(Boolean flag){
		// Same unboxing rule as setRateVisibleTime: a null flag throws NullPointerException before
		// anything is written.
		getAppPreference().edit().putBoolean(K_SHOW_RATE_DIALOG,flag).commit();
	}

	public static Boolean getShowRateDialog(){
		// Defaults to true, so the rate dialog is allowed until it is explicitly turned off.
		return getAppPreference().getBoolean(K_SHOW_RATE_DIALOG,true);
	}

	/*
	* sets and gets the uploaded contact list in local Shared pref
	*/

	public static void setUploadedContactList(String list){
		getAppPreference().edit().putString(K_NAB_UPLOADED_CONTACT_LIST,list).commit();
	}

	public static String getUploadedContactList(){
		// Returns "" when no list was uploaded yet. This matches the other opaque list getters.
		return getAppPreference().getString(K_NAB_UPLOADED_CONTACT_LIST,"");
	}

	/*
	* sets and gets the parseContactsFromNab list in local Shared pref
	*/

	public static void setParseContactsFromNabList(String list){
		getAppPreference().edit().putString(K_PARSE_CONTACTS_FROM_NAB_LIST,list).commit();
	}

	public static String getParseContactsFromNabList(){
		return getAppPreference().getString(K_PARSE_CONTACTS_FROM_NAB_LIST,"");
	}

	/**
	 * sets and gets device Id in local sharedPref
	*/

	public static String getDeviceId() {return getAppPreference().getString(K_DEVICE_ID,"");}

	/**
	 * Stored verbatim under its own key and separate from getUniqueId. Setting one does not affect
	 * the other.
	 */
	public static void setDeviceId(String deviceId){getAppPreference().edit().putString(K_DEVICE_ID,deviceId).commit();}
}
