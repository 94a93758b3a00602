package com.fenratix.circleback.nabUpload

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.fenratix.circleback.CBApplication

/**
 * Header data for NAB requests, it does following work:
 *
 *
 * set Country Code, Country Code is detected automatically
 * set App Version
 * set App OS
 * set App Device
 * set App OS Version
 * set Device Id
 *
 * @param appName
 */
class NabHeader @Throws(PackageManager.NameNotFoundException::class) constructor(
        private var appName: String) {
    private var countryCode: String = ""
    private var appVersion: String = ""
    private var appDevice: String = ""
    private var appOS: String = "Android"
    private var appOSVersion: String = ""
    private var deviceId: String = ""

    init {
        val applicationContext = CBApplication.getInstance().applicationContext
        //Fetch OS API level
        appOSVersion = Build.VERSION.SDK_INT.toString()
        appDevice = Build.MODEL
        // ANDROID_ID is per device, taken from the system secure settings.
        deviceId = Settings.Secure.getString(applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID)
        val tm = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // networkCountryIso can be empty with no mobile network, which leaves countryCode empty.
        // Otherwise it is upper-cased, for example "us" to "US".
        countryCode = tm.networkCountryIso.toUpperCase()
        // Throws NameNotFoundException from the constructor if package info for this package
        // cannot be read.
        val pinfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
        appVersion = pinfo.versionName

    }
}
