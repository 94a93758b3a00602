package com.fenratix.circleback.nabUpload

import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.ContactsContract
import com.android.volley.Response
import com.fenratix.circleback.CBApplication
import com.fenratix.circleback.data.CBDataManager
import com.fenratix.circleback.util.CBLog
import com.fenratix.circleback.util.CBPreferences
import com.fenratix.circleback.util.CBUtil
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Calendar
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.CoroutineContext

/**
 * NabTaskCreator runs the steps of the NAB (native address book) upload for CBNabTaskGenerator.
 *
 *
 * Functions of this object:
 *
 *
 * > fetchUserId()
 *  - registers this device with the NAB service and stores the NAB user id.
 *
 * > parseNabContacts()
 *  - reads the device contacts and queues the ones that changed since they were last queued.
 *
 * > uploadNab()
 *  - uploads the queue in batches of up to 250, one batch after the other.
 *
 * > getHmac()
 *  - signs a NAB request path for its Authorization header.
 *
 * Each step hands the next CBState to CBNabTaskGenerator.executeTasks when it ends.
 */
object NabTaskCreator : CoroutineScope {

    private const val NAB_URL = "https://nab.fenratix.com"
    private const val USERS_PATH = "/users"
    private const val CONTACTS_PATH = "/contacts"
    private const val APP_NAME = "CircleBack"
    private const val BATCH_SIZE = 250
    private const val HMAC_SECRET = "HMAC_SECRET_PLACEHOLDER"

    /**
     * A failing child does not cancel the others. Launches without their own dispatcher run on
     * Main.
     */
    private val supervisor: CompletableJob = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = supervisor + Dispatchers.Main

    /**
     * Contacts waiting for upload, shared under this object's lock. A batch that fails goes back
     * to the front, so the next run sends it again.
     */
    private val pendingContacts = mutableListOf<Contact>()

    /**
     * Posts the device description (NabHeader) and stores the user id from the reply, then moves on
     * to NAB_USER_ID_SUCCESS. A failure or a reply without an id ends the run.
     */
    fun fetchUserId() {
        val timeStamp = currentTimeStamp()
        val postModel = try {
            JSONObject(GsonBuilder().disableHtmlEscaping().create().toJson(NabHeader(APP_NAME)))
        } catch (ex: PackageManager.NameNotFoundException) {
            CBLog.log("NabUserIdRequest not sent, no package info $ex")
            endRun()
            return
        } catch (ex: JSONException) {
            CBLog.log("NabUserIdRequest not sent $ex")
            endRun()
            return
        }

        val responseListener = Response.Listener<JSONObject> { response ->
            val userId = if (response == null || response.isNull("userId")) "" else response.optString("userId")
            if (userId.isNotEmpty()) {
                CBPreferences.setNewNabUserId(userId)
                CBNabTaskGenerator.executeTasks(CBState.NAB_USER_ID_SUCCESS)
            } else {
                CBLog.log("NabUserIdRequest returned no user id")
                endRun()
            }
        }
        val responseErrorListener = Response.ErrorListener { error ->
            CBLog.log("NabUserIdRequest failure... $error")
            endRun()
        }
        CBUtil.getRequestQueue().add(NabUserIdRequest(NAB_URL + USERS_PATH, getHmac(USERS_PATH, timeStamp),
                timeStamp.toString(), postModel, responseListener, responseErrorListener))
    }

    /**
     * Reads the device contacts off the main thread and queues the ones CBDataManager reports as
     * changed. A newer copy replaces a queued copy of the same device contact. Then NAB_PARSE_SUCCESS
     * follows, even when nothing changed.
     */
    fun parseNabContacts() {
        launch(Dispatchers.IO) {
            val changed = CBDataManager.filterChangedNabContacts(readDeviceContacts())
            synchronized(this@NabTaskCreator) {
                pendingContacts.removeAll { queued -> changed.any { it.deviceContactId == queued.deviceContactId } }
                pendingContacts.addAll(changed)
            }
            CBLog.log("NAB parse completed: ${changed.size} changed contacts")
            launch(Dispatchers.Main) {
                CBNabTaskGenerator.executeTasks(CBState.NAB_PARSE_SUCCESS)
            }
        }
    }

    /**
     * Sends the next batch of the queue. Each accepted batch starts the next one; an empty queue
     * records the upload time and ends the run with NAB_UPLOAD_SUCCESS.
     */
    fun uploadNab() {
        val batch: List<Contact> = synchronized(this) {
            val next = pendingContacts.take(BATCH_SIZE)
            pendingContacts.removeAll(next)
            next
        }
        if (batch.isEmpty()) {
            CBPreferences.saveLastNabUploaded(System.currentTimeMillis())
            CBLog.log("NabUploadRequest completed")
            CBNabTaskGenerator.executeTasks(CBState.NAB_UPLOAD_SUCCESS)
            return
        }

        val timeStamp = currentTimeStamp()
        val postModel = try {
            val requestBean = NabRequestBean(APP_NAME)
            requestBean.contacts.addAll(batch)
            JSONObject(GsonBuilder().disableHtmlEscaping().create().toJson(requestBean, NabRequestBean::class.java))
        } catch (ex: PackageManager.NameNotFoundException) {
            failBatch(batch, "no package info $ex")
            return
        } catch (ex: JSONException) {
            failBatch(batch, ex.toString())
            return
        }

        val responseListener = Response.Listener<JSONObject> {
            CBLog.log("NabUploadRequest batch of ${batch.size} uploaded")
            uploadNab()
        }
        val responseErrorListener = Response.ErrorListener { error ->
            failBatch(batch, error.toString())
        }
        CBUtil.getRequestQueue().add(NabUploadRequest(NAB_URL + CONTACTS_PATH, getHmac(CONTACTS_PATH, timeStamp),
                timeStamp.toString(), postModel, responseListener, responseErrorListener))
    }

    /**
     * Authorization value for a NAB request, in the HMAC scheme the app's other signed requests use:
     * HMAC-SHA256 over the path, the SHA-256 hex of "{}" and the timestamp, one per line, written
     * as "HMACSHA256 " plus lower-case hex. The same timestamp must go in the Timestamp header.
     *
     * @param path the request path, for example "/contacts"
     * @param timeStamp seconds since the epoch
     */
    fun getHmac(path: String, timeStamp: Long): String {
        val emptyBodyHash = MessageDigest.getInstance("SHA-256").digest("{}".toByteArray(StandardCharsets.US_ASCII)).toHex()
        val signature = StringBuilder()
                .append(path).append("\n")
                .append(emptyBodyHash).append("\n")
                .append(timeStamp)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(HMAC_SECRET.toByteArray(StandardCharsets.US_ASCII), "HmacSHA256"))
        return "HMACSHA256 " + mac.doFinal(signature.toString().toByteArray(StandardCharsets.US_ASCII)).toHex()
    }

    /**
     * Puts a batch back at the front of the queue and ends the run, so the next run sends it again.
     */
    private fun failBatch(batch: List<Contact>, reason: String) {
        synchronized(this) {
            pendingContacts.addAll(0, batch)
        }
        CBLog.log("NabUploadRequest failure... $reason")
        endRun()
    }

    /**
     * NAB_UPLOAD_SUCCESS is the only state that lets CBNabTaskGenerator start another run, so a
     * run that stops early ends with it too.
     */
    private fun endRun() {
        CBNabTaskGenerator.executeTasks(CBState.NAB_UPLOAD_SUCCESS)
    }

    /**
     * Seconds since the epoch in UTC; one reading signs a request and fills its Timestamp header.
     */
    private fun currentTimeStamp(): Long = Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis / 1000

    private fun ByteArray.toHex(): String = joinToString("") { String.format("%02x", it.toInt() and 0xff) }

    /**
     * Reads every data row of the device contacts in one query, grouped by contact. A missing
     * contacts permission gives whatever was read before it, usually nothing.
     */
    private fun readDeviceContacts(): List<Contact> {
        val contacts = LinkedHashMap<Long, Contact>()
        val projection = arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3,
                ContactsContract.Data.DATA4, ContactsContract.Data.DATA5, ContactsContract.Data.DATA6,
                ContactsContract.Data.DATA7, ContactsContract.Data.DATA8, ContactsContract.Data.DATA9,
                ContactsContract.Data.DATA10)
        var cursor: Cursor? = null
        try {
            cursor = CBApplication.getInstance().contentResolver.query(ContactsContract.Data.CONTENT_URI,
                    projection, null, null, ContactsContract.Data.CONTACT_ID + " ASC")
            if (cursor != null) {
                val contactIdColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)
                val mimeTypeColumn = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)
                while (cursor.moveToNext()) {
                    val contactId = cursor.getLong(contactIdColumn)
                    val contact = contacts.getOrPut(contactId) {
                        Contact().also { it.deviceContactId = contactId.toString() }
                    }
                    addDataRow(contact, cursor, cursor.getString(mimeTypeColumn))
                }
            }
        } catch (ex: SecurityException) {
            CBLog.log("READ_CONTACT permission exception $ex")
        } finally {
            cursor?.close()
        }
        return contacts.values.toList()
    }

    /**
     * Adds one data row to its contact, using the same type names as the CircleBack contact parse.
     * Rows of other kinds, and rows without a value, are skipped.
     */
    private fun addDataRow(contact: Contact, row: Cursor, mimeType: String?) {
        when (mimeType) {
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                contact.firstName = row.text(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
                contact.lastName = row.text(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
                contact.middleName = row.text(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)
            }
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                val address = row.text(ContactsContract.CommonDataKinds.Email.ADDRESS)
                if (address.isNotEmpty()) {
                    val email = Bean()
                    email.type = when (row.number(ContactsContract.CommonDataKinds.Email.TYPE)) {
                        ContactsContract.CommonDataKinds.Email.TYPE_HOME -> "home"
                        ContactsContract.CommonDataKinds.Email.TYPE_WORK -> "work"
                        ContactsContract.CommonDataKinds.Email.TYPE_MOBILE -> "mobile"
                        else -> "personal"
                    }
                    email.value = address
                    contact.emails.add(email)
                }
            }
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                val number = row.text(ContactsContract.CommonDataKinds.Phone.NUMBER)
                if (number.isNotEmpty()) {
                    val phone = Bean()
                    phone.type = phoneType(row)
                    phone.value = number
                    contact.phones.add(phone)
                }
            }
            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> {
                val address = Address()
                address.type = when (row.number(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)) {
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME -> "home"
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK -> "work"
                    else -> "other"
                }
                address.street1 = row.text(ContactsContract.CommonDataKinds.StructuredPostal.STREET)
                address.street2 = listOf(row.text(ContactsContract.CommonDataKinds.StructuredPostal.POBOX),
                        row.text(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD))
                        .filter { it.isNotEmpty() }.joinToString(", ")
                address.city = row.text(ContactsContract.CommonDataKinds.StructuredPostal.CITY)
                address.postalCode = row.text(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)
                address.geographicArea = row.text(ContactsContract.CommonDataKinds.StructuredPostal.REGION)
                address.country = row.text(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)
                // As in the contact parse, a country alone does not make an address.
                if ((address.street1 + address.city + address.postalCode + address.geographicArea).isNotEmpty()) {
                    contact.addresses.add(address)
                }
            }
            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                val job = Job()
                job.company = row.text(ContactsContract.CommonDataKinds.Organization.COMPANY)
                job.title = row.text(ContactsContract.CommonDataKinds.Organization.TITLE)
                job.department = row.text(ContactsContract.CommonDataKinds.Organization.DEPARTMENT)
                if ((job.company + job.title + job.department).isNotEmpty()) {
                    contact.jobs.add(job)
                }
            }
            ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE -> {
                val handle = row.text(ContactsContract.CommonDataKinds.Im.DATA)
                if (handle.isNotEmpty()) {
                    val social = Bean()
                    social.type = socialNetwork(row.number(ContactsContract.CommonDataKinds.Im.PROTOCOL), handle)
                    social.value = handle
                    contact.socialNetworks.add(social)
                }
            }
        }
    }

    private fun phoneType(row: Cursor): String =
            when (row.number(ContactsContract.CommonDataKinds.Phone.TYPE)) {
                ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM -> row.text(ContactsContract.CommonDataKinds.Phone.LABEL)
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> "home"
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> "mobile"
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> "work"
                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK -> "work_fax"
                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME -> "fax"
                ContactsContract.CommonDataKinds.Phone.TYPE_PAGER -> "pager"
                ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN -> "work_main"
                ContactsContract.CommonDataKinds.Phone.TYPE_MAIN -> "main"
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE -> "work_mobile"
                else -> "other"
            }

    /**
     * A custom protocol is guessed from the handle: facebook, then linkedin, then twitter.
     */
    private fun socialNetwork(protocol: Int, handle: String): String {
        val lowerHandle = handle.lowercase()
        return when {
            protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM && lowerHandle.contains("facebook") -> "facebook"
            protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM && lowerHandle.contains("linkedin") -> "linkedin"
            protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM && lowerHandle.contains("twitter") -> "twitter"
            protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO -> "yahoo"
            protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE -> "skype"
            else -> "other"
        }
    }

    private fun Cursor.text(column: String): String {
        val index = getColumnIndex(column)
        return if (index < 0) "" else getString(index)?.trim() ?: ""
    }

    /**
     * A missing or null type reads as Int.MIN_VALUE, which matches no type constant.
     */
    private fun Cursor.number(column: String): Int {
        val index = getColumnIndex(column)
        return if (index < 0 || isNull(index)) Int.MIN_VALUE else getInt(index)
    }
}
