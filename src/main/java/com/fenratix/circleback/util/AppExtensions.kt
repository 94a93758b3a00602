package com.fenratix.circleback.util

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.math.BigInteger
import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The reified TypeToken keeps generic arguments, so nested types parse as their declared classes.
 */
inline fun <reified T> Gson.fromJson(json: String) = fromJson<T>(json, object : TypeToken<T>() {}.type)

inline fun <reified T : Any> T.json(): String {
    return Gson().toJson(this, T::class.java)
}
fun Context.showMessage(message: String) {
    CoroutineScope(Dispatchers.Main).launch {
        // Currently displays nothing
    }
}

/**
 * Form for callers that hold the context as an argument rather than as a receiver; shows the
 * message the same way as [Context.showMessage]. The JVM name differs because both forms compile
 * to a static showMessage(Context, String).
 */
@JvmName("showMessageFor")
fun showMessage(context: Context, message: String) = context.showMessage(message)
fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    // Signum 1 keeps the digest positive; padding restores leading zeros the hex form drops,
    // always giving 32 characters.
    return BigInteger(1, md.digest(toByteArray())).toString(16).padStart(32, '0')
}
