package com.fenratix.circleback.nabUpload

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import com.fenratix.circleback.CBApplication
import com.fenratix.circleback.util.CBPreferences

/**
 * Request body for NAB uploads, it does following work:
 *
 *
 * set User ID
 * set Country Code, Country Code is detected automatically
 * set App Version
 * set App OS
 * set App Device
 * set App OS Version
 *
 * @param appName
 */
class NabRequestBean @Throws(PackageManager.NameNotFoundException::class) constructor(
        private val appName: String) {
    /**
     * Gson serializes these private fields, appName included, under their field names as the JSON
     * keys of the upload body.
     */
    private var userId: String = ""
    private var countryCode: String = ""
    private var appVersion: String = ""
    private var appDevice: String = ""
    private var appOS: String = "Android"
    private var appOSVersion: String = ""
    var contacts: MutableList<Contact> = ArrayList()

    init {
        val applicationContext = CBApplication.getInstance().applicationContext
        // Read once at construction, so each bean carries the user id stored at that moment.
        userId = CBPreferences.getNewNabUserId()

        //Fetch OS API level
        appOSVersion = Build.VERSION.SDK_INT.toString()
        appDevice = Build.MODEL
        val tm = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Empty when there is no network country, otherwise upper-cased.
        countryCode = tm.networkCountryIso.toUpperCase()
        val pinfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
        appVersion = pinfo.versionName

    }
}
