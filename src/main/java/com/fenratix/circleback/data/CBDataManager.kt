package com.fenratix.circleback.data

import android.annotation.SuppressLint
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.os.Handler
import android.provider.ContactsContract
import com.fenratix.circleback.CBApplication
import com.fenratix.circleback.bean.CBDupeSuggestionBean
import com.fenratix.circleback.bean.CBMissingAllInformationBean
import com.fenratix.circleback.bean.CBSocialProfileBean
import com.fenratix.circleback.bean.contact.CBAddressBean
import com.fenratix.circleback.bean.contact.CBContactBean
import com.fenratix.circleback.bean.contact.CBContactJobBean
import com.fenratix.circleback.bean.contact.CBEmailBean
import com.fenratix.circleback.bean.contact.CBImBean
import com.fenratix.circleback.bean.contact.CBNoteBean
import com.fenratix.circleback.bean.contact.CBPhoneBean
import com.fenratix.circleback.bean.contact.CBProfileBean
import com.fenratix.circleback.bean.contact.CBUrlBean
import com.fenratix.circleback.nab.CBNabUtils
import com.fenratix.circleback.nabUpload.Address
import com.fenratix.circleback.nabUpload.Bean
import com.fenratix.circleback.nabUpload.Contact
import com.fenratix.circleback.nabUpload.Job
import com.fenratix.circleback.nabUpload.ParseContactListener
import com.fenratix.circleback.ocr.normalizeContact
import com.fenratix.circleback.request.CBContactsRequests
import com.fenratix.circleback.util.CBBackup
import com.fenratix.circleback.util.CBLog
import com.fenratix.circleback.util.CBPreferences
import com.fenratix.circleback.util.CBUtil
import com.fenratix.circleback.util.md5
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import java.io.File
import java.lang.reflect.Type
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * App-wide data helper on top of CBData and the JSON stores in CBPreferences. It reads the device
 * contacts, cleans contacts before they are stored, keeps the duplicate suggestions, the ignored
 * missing-information contacts, the ids queued while offline, the saved contact versions and the
 * local backup list. Every store is a JSON string, and an empty or unreadable string reads as an
 * empty store.
 */
object CBDataManager {

    /**
     * Which missing-information list is wanted. NAME_AND_COMPANY holds contacts with no first name,
     * last name or company; EMAIL_AND_PHONE holds contacts with no email and no phone; ALL holds
     * both kinds.
     */
    enum class MissingInfo {
        ALL,
        EMAIL_AND_PHONE,
        NAME_AND_COMPANY
    }

    private val gson = Gson()

    /**
     * Contact versions of the parse that is running, so each contact is checked in memory and the
     * set is written once at the end. Null when no parse runs.
     */
    private var parseContactVersions: HashSet<String>? = null
    private var parseContactVersionUsers = 0

    /**
     * Hands off to the merge manager singleton and keeps no state here.
     */
    fun diagnoseContacts() {
        CBDataMergeManager.getInstance().diagnoseContacts()
    }

    /**
     * Re-imports everything for the welcome flow when the server has no contacts yet: the stored
     * contacts are read, the local store is cleared, and they go with the device contacts through
     * parseContactsFromNab to the listener.
     */
    fun parseContacts(parseContactListener: ParseContactListener?) {
        // Create a cursor over all contacts without share
        val cursorWithoutShare: Cursor? = CBData.getInstance().allContactsWithoutShare
        val contactList = ArrayList<CBContactBean>()
        // A null or empty cursor skips reading, but the delete and parse below still run.
        if (cursorWithoutShare != null && cursorWithoutShare.moveToFirst()) {
            cursorWithoutShare.moveToFirst()
            cursorWithoutShare.use { c ->
                do {
                    val id = c.getInt(c.getColumnIndex(ContactsContract.Contacts._ID))
                    val contactId = CBData.getInstance().getContactID(id)
                    // Rows whose contact lookup returns null are left out.
                    val simpleContactOp2 = CBData.getContact(contactId)
                    if (simpleContactOp2 != null) {
                        contactList.add(simpleContactOp2)
                    }
                } while (c.moveToNext())
            }
        }
        cursorWithoutShare?.close()
        // All rows are read into contactList before this delete runs, so the list stays complete.
        CBData.getInstance().deleteForLogout()
        CBDataManager.parseContactsFromNab(contactList, parseContactListener)
    }

    /**
     * Reads the device contacts on an IO coroutine, so a caller on the main thread is not blocked.
     * The contact versions are loaded once for the run and saved when it ends, whether it ends
     * normally or not.
     */
    fun parseContactsFromNab(contactList: ArrayList<CBContactBean>?, parseContactListener: ParseContactListener?) {
        CoroutineScope(Dispatchers.IO).launch {
            openContactVersions()
            try {
                parseDeviceContacts(contactList, parseContactListener)
            } finally {
                closeContactVersions()
            }
        }
    }

    /**
     * Builds one list from the given beans plus every device contact and passes it to
     * getAutoMergedContacts together with parseContactListener. A null contactList only drops the
     * first part. A failed read of the device contacts still ends in that merge call, with whatever
     * was collected up to that point.
     */
    private suspend fun parseDeviceContacts(contactList: ArrayList<CBContactBean>?,
                                            parseContactListener: ParseContactListener?) {

        val context = CBApplication.getInstance().applicationContext
        val contactsTotal = arrayListOf<CBContactBean>()
        val db = contactList


        // Null when contactList is null, so the log shows "null" and not 0.
        val size = contactList?.size
        CBLog.log("Migration Contacts -->" + " DB Size " + size)

        // Given beans enter contactsTotal ahead of any device contact, keeping their order.
        var nextRequestId = System.currentTimeMillis()
        db?.forEach {
            if (it.requestId.isNullOrEmpty()) {
                // Gives every given bean a requestId before the merge. Beans that already have one
                // keep it.
                it.requestId = (nextRequestId++).toString()
                CBLog.log("Migration Contacts -->" + " Id Added " + it.requestId)
            }
            contactsTotal.add(it)
        }

        var mContactCount: Cursor? = null
        try {
            // Outer cursor over aggregate contacts, closed in the outer finally. A SecurityException
            // here, for example from a missing contacts permission, ends the whole read.
            mContactCount = context.contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED),
                    null,
                    null,
                    null)
            // A null cursor yields no device contacts and no progress calls. The merge still runs on
            // the given beans.
            if (mContactCount != null) {
                // Total count of aggregate contacts, used as the denominator for progress.
                val count = mContactCount.count
                val countProcessed = AtomicInteger(1)

                if (mContactCount.moveToFirst()) {

                    do {
                        val contact = Contact()
                        val mContact = CBContactBean()
                        var cursor: Cursor? = null
                        // Errors inside this try affect only the current contact. A SecurityException
                        // skips it and the loop goes on to the next one.
                        try {
                            val contactId = mContactCount.getLong(mContactCount.getColumnIndex(ContactsContract.Contacts._ID))

                            contact.deviceContactId = contactId.toString()

                            // Raw contacts that belong to this aggregate id. contactId is a Long, so
                            // the concatenated selection is a plain number.
                            cursor = context.contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                                    null,
                                    ContactsContract.RawContacts.CONTACT_ID + " = " + contactId,
                                    null, null)

                            val str_contactList = CBPreferences.getParseContactsFromNabList()
                            val gson = Gson()
                            // Gson gives null for an empty or null string. The null branch at the add
                            // step then keeps every contact.
                            val contactsList = gson.fromJson<ArrayList<String>>(str_contactList, object : TypeToken<ArrayList<String>>() {}.type)

                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    do {
                                        // Get all raw contacts id for this contact id
                                        val rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID))
                                        // requestId holds the aggregate id and contactId holds the raw
                                        // id. With several raw contacts the last raw id wins, while
                                        // data rows from all of them pile into the same bean.
                                        mContact.requestId = contactId.toString()
                                        mContact.contactId = rawContactId.toString()
                                        val phoneCursor = context.contentResolver.query(ContactsContract.Data.CONTENT_URI,
                                                null,
                                                ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId,
                                                null, null)
                                        // Data rows of every kind for one raw contact. The MIMETYPE of
                                        // each row decides how it is read.
                                        if (phoneCursor != null && phoneCursor.moveToFirst()) {
                                            do {
                                                val mimeType = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.Data.MIMETYPE))
                                                if (mimeType != null) {
                                                    when (mimeType) {
                                                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                                                            val email = Bean()

                                                            val cbEmail = CBEmailBean()
                                                            // Phone.TYPE and Email.TYPE name the same generic
                                                            // type column, so this reads the email type.
                                                            val emailType = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))
                                                            // Types other than home, work and mobile, including
                                                            // custom ones, become "personal".
                                                            val contactType = when (emailType) {
                                                                ContactsContract.CommonDataKinds.Email.TYPE_HOME -> "home"
                                                                ContactsContract.CommonDataKinds.Email.TYPE_WORK -> "work"
                                                                ContactsContract.CommonDataKinds.Email.TYPE_MOBILE -> "mobile"
                                                                else -> "personal"
                                                            }

                                                            email.type = contactType
                                                            email.value = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)) ?: ""
                                                            // Empty addresses are not stored, in either list.
                                                            if (email.value.isNotEmpty()) {
                                                                contact.emails.add(email)
                                                            }

                                                            cbEmail.type = contactType
                                                            cbEmail.value = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)) ?: ""
                                                            if (cbEmail.value.isNotEmpty()) {
                                                                mContact.emails.add(cbEmail)
                                                            }
                                                        }
                                                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> {
                                                            var addressType = "other"
                                                            val addressTypes = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE))
                                                            // 1 and 2 are the StructuredPostal home and work
                                                            // types. Every other type, including custom, stays
                                                            // "other".
                                                            if (addressTypes == 1) {
                                                                addressType = "home"
                                                            } else if (addressTypes == 2) {
                                                                addressType = "work"
                                                            }

                                                            val address = Address()
                                                            val cbAddress = CBAddressBean()

                                                            address.type = addressType
                                                            address.street1 = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)) ?: ""
                                                            address.city = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)) ?: ""
                                                            address.postalCode = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)) ?: ""
                                                            address.country = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)) ?: ""
                                                            address.geographicArea = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION)) ?: ""

                                                            // Kept if any of street, city, postcode or region is
                                                            // set. Country alone does not count: "" + "" + "" +
                                                            // "" with country "US" is dropped.
                                                            if ((address.street1 + address.city + address.postalCode + address.geographicArea).isNotEmpty()) {
                                                                contact.addresses.add(address)
                                                            }

                                                            cbAddress.type = addressType
                                                            cbAddress.address1 = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)) ?: ""
                                                            val poBox = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX)) ?: ""
                                                            // With a PO box, address2 becomes "box,
                                                            // neighborhood". Without one it is the neighborhood
                                                            // alone.
                                                            if (CBUtil.isEmpty(poBox)) {
                                                                cbAddress.address2 = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD)) ?: ""
                                                            } else {
                                                                val neighborhood = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD)) ?: ""
                                                                cbAddress.address2 = if (neighborhood.isEmpty()) poBox else poBox + ", " + neighborhood
                                                            }
                                                            cbAddress.city = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)) ?: ""
                                                            cbAddress.postalCode = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)) ?: ""
                                                            cbAddress.countryName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)) ?: ""
                                                            cbAddress.stateOrProvince = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION)) ?: ""

                                                            // The second list uses its own eligibility rule, so
                                                            // the two lists can keep different addresses.
                                                            if (CBDataManager.isAddressEligible(cbAddress)) {
                                                                mContact.addresses.add(cbAddress)
                                                            }

                                                        }
                                                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE -> {
                                                            val type = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE))
                                                            // Only birthday events are read. Anniversaries and
                                                            // other events are ignored.
                                                            if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                                                                val dateString = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE))
                                                                // The parsed millis are broken into fields in the
                                                                // default time zone.
                                                                val time = CBUtil.parseDateString(dateString)
                                                                val cal = Calendar.getInstance()
                                                                cal.timeInMillis = time

                                                                val cbProfile = CBProfileBean()
                                                                cbProfile.birthDay = cal.get(Calendar.DAY_OF_MONTH)
                                                                // Calendar.MONTH counts from 0, so March comes out
                                                                // as 2 and is stored as 3.
                                                                cbProfile.birthMonth = cal.get(Calendar.MONTH) + 1
                                                                cbProfile.birthYear = cal.get(Calendar.YEAR)

                                                                // A later birthday row replaces an earlier profile.
                                                                mContact.profile = cbProfile
                                                            }
                                                        }
                                                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE -> {
                                                            val noteValue = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE)) ?: ""
                                                            // Notes made only of spaces or control characters
                                                            // are skipped. A kept note is stored untrimmed.
                                                            if (noteValue.trim { it <= ' ' }.isNotEmpty()) {
                                                                val cbNote = CBNoteBean()
                                                                cbNote.value = noteValue
                                                                if (!cbNote.value.isNullOrEmpty()) {
                                                                    mContact.notes.add(cbNote)
                                                                }
                                                            }
                                                        }
                                                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                                                            val type = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))

                                                            val contactType = when (type) {
                                                                // A custom phone type uses the user's label, or ""
                                                                // when there is no label.
                                                                ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM -> phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)) ?: ""
                                                                ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> "home"
                                                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> "mobile"
                                                                ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> "work"
                                                                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK -> "work_fax"
                                                                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME -> "fax"
                                                                ContactsContract.CommonDataKinds.Phone.TYPE_PAGER -> "pager"
                                                                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER -> "other"
                                                                ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN -> "work_main"
                                                                ContactsContract.CommonDataKinds.Phone.TYPE_MAIN -> "main"
                                                                ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE -> "work_mobile"
                                                                else -> "other"
                                                            }

                                                            val phone = Bean()
                                                            val cbPhone = CBPhoneBean()
                                                            phone.type = contactType
                                                            phone.value = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) ?: ""

                                                            cbPhone.type = contactType
                                                            cbPhone.value = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) ?: ""

                                                            // Numbers are stored as written, without
                                                            // normalizing. An empty number is dropped from both
                                                            // lists.
                                                            if (phone.value.isNotEmpty()) {
                                                                contact.phones.add(phone)
                                                            }
                                                            if (cbPhone.value.isNotEmpty()) {
                                                                mContact.phones.add(cbPhone)
                                                            }

                                                        }
                                                        ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE -> {
                                                            val type = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE))

                                                            val cbUrl = CBUrlBean()
                                                            // The website type is mapped by CBNabUtils. A null
                                                            // or empty URL is not stored.
                                                            cbUrl.type = CBNabUtils.nabToCbWebsiteType(type)
                                                            cbUrl.value = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL))
                                                            if (!cbUrl.value.isNullOrEmpty()) {
                                                                mContact.urls.add(cbUrl)
                                                            }
                                                        }
                                                        // A later name row replaces the names set by an
                                                        // earlier raw contact.
                                                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                                                            contact.firstName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)) ?: ""
                                                            contact.lastName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)) ?: ""
                                                            contact.middleName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)) ?: ""

                                                            mContact.firstName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)) ?: ""
                                                            mContact.lastName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)) ?: ""
                                                            mContact.imageUri = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.PHOTO_URI)) ?: ""
                                                        }
                                                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {

                                                            val job = Job()
                                                            val job_contact = CBContactJobBean()

                                                            job.company = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)) ?: ""
                                                            job.title = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)) ?: ""
                                                            job.department = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT)) ?: ""

                                                            // Job entries are added even when company, title and
                                                            // department are all empty.
                                                            contact.jobs.add(job)

                                                            job_contact.organization = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)) ?: ""
                                                            job_contact.title = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)) ?: ""
                                                            // IS_PRIMARY is 0 or 1, so any positive value marks
                                                            // this job as primary.
                                                            job_contact.isPrimary = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.Data.IS_PRIMARY)) > 0

                                                            mContact.jobs.add(job_contact)
                                                        }
                                                        ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE -> {
                                                            val protocol = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL))

                                                            var socialNetwork = "other"
                                                            // -1 is the custom protocol. The network is guessed
                                                            // from the handle text itself, checked in this
                                                            // order: facebook, then linkedin, then twitter.
                                                            if (protocol == -1) {
                                                                val imData = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA)) ?: ""
                                                                if (imData.toLowerCase().contains("facebook")) {
                                                                    socialNetwork = "facebook"
                                                                } else if (imData.toLowerCase().contains("linkedin")) {
                                                                    socialNetwork = "linkedin"
                                                                } else if (imData.toLowerCase().contains("twitter")) {
                                                                    socialNetwork = "twitter"
                                                                }
                                                            } else if (protocol == 2) {
                                                                socialNetwork = "yahoo"
                                                            } else if (protocol == 3) {
                                                                socialNetwork = "skype"
                                                            }

                                                            val bean = Bean()
                                                            bean.type = socialNetwork
                                                            bean.value = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA)) ?: ""

                                                            if (bean.value.isNotEmpty()) {
                                                                contact.socialNetworks.add(bean)
                                                            }

                                                            val bean2 = CBImBean()
                                                            bean2.type = socialNetwork
                                                            bean2.value = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA))
                                                            if (!bean2.value.isNullOrEmpty()) {
                                                                mContact.ims.add(bean2)
                                                            }

                                                        }
                                                        "vnd.android.cursor.item/vnd.com.whatsapp.profile" -> {
                                                            // WhatsApp profile rows are kept only in ims, typed
                                                            // "other", with the value read from the generic
                                                            // data3 column.
                                                            val bean2 = CBImBean()
                                                            bean2.type = "other"
                                                            bean2.value = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.DATA3))
                                                            if (bean2.value.isNotEmpty()) {
                                                                mContact.ims.add(bean2)
                                                            }
                                                        }
                                                        else -> {
                                                        }
                                                    }
                                                }

                                            } while (phoneCursor.moveToNext())
                                        }
                                        // Closed once per raw contact, after all of its data rows are
                                        // read.
                                        phoneCursor?.close()
                                    } while (cursor.moveToNext())
                                }
                                // Progress is reported once per aggregate contact whose raw-contact
                                // cursor is non-null. Progress is posted to the main thread, so
                                // countProcessed only changes there, one call at a time.
                                if (parseContactListener != null) {
                                    CoroutineScope(Dispatchers.Main).launch {
                                        reportParseProgress(parseContactListener, count, countProcessed)
                                    }
                                }
                            }

                            // Values are sorted so that row order does not change the key. For
                            // example, emails "b@x" and "a@x" become "a@x,b@x".
                            val emailsString = if (mContact.emails.isEmpty()) "" else mContact.emails.sortedBy { it.value.toLowerCase(Locale.ROOT) }.toMutableList().joinToString(separator = ",") { it.value }
                            val phonesString = if (mContact.phones.isEmpty()) "" else mContact.phones.sortedBy { it.value }.toMutableList().joinToString(separator = ",") { it.value }

                            // A contact for which isContactSame returns true is never added, whatever
                            // the stored list holds.
                            val checkSame = CBDataManager.isContactSame(mContact)

                            if (!checkSame) {
                                if (contactsList != null) {
                                    // Skip contacts whose name, emails and phones match a stored entry
                                    val filteredValues = contactsList.filter { it == mContact.firstName + mContact.lastName + emailsString + phonesString }
                                    if (filteredValues.isEmpty()) {
                                        contactsTotal.add(mContact)
                                    }
                                } else {
                                    // With no stored list, every contact that passes isContactSame is
                                    // kept.
                                    contactsTotal.add(mContact)
                                }
                            }

                        } catch (ex: SecurityException) {
                            CBLog.log("Security exception $ex")
                        } finally {
                            // Closes the raw-contact cursor even when this contact failed.
                            cursor?.close()
                        }

                    } while (mContactCount.moveToNext())
                }
            }

        } catch (ex: SQLiteException) {
            CBLog.log("Exception in reading contacts $ex")
        } catch (ex: JSONException) {
            CBLog.log("JSONException during NabContactTask $ex")
        } catch (ex: SecurityException) {
            CBLog.log("READ_CONTACT permission exception $ex")
        } finally {
            // The outer cursor is closed on success and after any of the caught exceptions.
            mContactCount?.close()
        }
        // Check for duplicate contacts

        CBDataMergeManager.getInstance().getAutoMergedContacts(contactsTotal, parseContactListener)

    }

    // Reports the current count, then advances the shared counter
    private fun reportParseProgress(parseContactListener: ParseContactListener, totalCount: Int, counter: AtomicInteger) {
        // The counter starts at 1, so the calls report 1, 2, … and the last one equals the total.
        parseContactListener.onParseProcess(totalCount, counter.getAndIncrement())
    }

    @SuppressLint("CheckResult")
    fun loadContactsToDB(nabContacts: List<CBContactBean>) {
        val contactList = ArrayList<CBContactBean>()
        nabContacts.forEach {
            // Contacts for which cleanContact returns null are skipped, and the rest go in one batch
            // upsert.
            val contact = CBDataManager.cleanContact(it)
            if (contact != null) {
                contact.isUploaded = true
                contactList.add(contact)
            }
        }
        CBData.getInstance().upsertContacts(contactList)
    }

    /**
     * Called after a batch upload with the uploaded beans and the server's reply. The signatures of
     * earlier uploads are read back first, so the saved list keeps growing across batches.
     */
    fun loadContactsFromServer(contacts: List<CBContactBean>, ids: List<CBContactBean>) {
        val saved: ArrayList<String?>? = readStore(CBPreferences.getParseContactsFromNabList(),
                CBDataManagerLoadContactsFromServerType().type)
        val contactList = ArrayList<String>()
        saved?.forEach { signature ->
            // Null entries from a damaged store are dropped; repeats are kept only once.
            if (signature != null && !contactList.contains(signature)) {
                contactList.add(signature)
            }
        }
        loadContactsFromServer(contacts, contactList, ids)
    }

    @SuppressLint("CheckResult")
    private fun loadContactsFromServer(contacts: List<CBContactBean>, contactList: ArrayList<String>, ids: List<CBContactBean>) {
        CBLog.log("Migration Contacts --> Contact Upload Side ${contacts.size}")
        contacts.forEach { bean ->
            val tempEmailList = ArrayList<String>()
            var tempEmailString = ""
            if (bean.emails.isNotEmpty()) {
                // Sorting emails without regard to case makes the signature independent of their
                // order, e.g. "B@x","a@x" gives "a@x,B@x".
                tempEmailString = bean.emails.sortedBy { it.value.toLowerCase(Locale.ROOT) }
                    .toMutableList()
                    .joinToString(",") { it.value }
            }

            val tempPhoneList = ArrayList<String>()
            var tempPhoneString = ""
            if (bean.phones.isNotEmpty()) {
                // Phones sort by their raw value, with case taken into account, unlike emails.
                tempPhoneString = bean.phones.sortedBy { it.value }.toMutableList()
                    .joinToString(",") { it.value }
            }

            // The signature joins the name, emails and phones with no separators, and empty lists add
            // nothing.
            contactList.add("${bean.firstName}${bean.lastName}${tempEmailString}$tempPhoneString")
            ids.indices.forEach {
                // Every case-insensitive requestId match overwrites the bean and upserts it, so the
                // last match wins.
                if (bean.requestId.equals(ids[it].requestId, true)) {
                    bean.contactId = ids[it].contactId
                    bean.createdOn = ids[it].createdOn
                    bean.isUploaded = true
                    //update in db
                    CBData.getInstance().upsertContact(CBDataManager.cleanContact(bean), false)
                }
            }
        }

        // The whole signature list is saved as JSON before diagnoseContacts runs.
        val listJSON = Gson().toJson(contactList)
        CBPreferences.setParseContactsFromNabList(listJSON)
        CBDataManager.diagnoseContacts()
    }

    /**
     * Forgets every saved contact version and upload signature, so the next parse treats all device
     * contacts and business cards as new. Called at logout.
     */
    @Synchronized
    fun clearSavedContactVersions() {
        parseContactVersions?.clear()
        CBPreferences.setContactIdsSet("")
        CBPreferences.setNabIdsSet("")
        CBPreferences.setParseContactsFromNabList("")
        CBPreferences.setUploadedContactList("")
        CBPreferences.setSBCRawHashesMap("")
    }

    /**
     * Upload business card image.
     */
    fun uploadBusinessCardImage(file: File) = CBContactsRequests.uploadImage(
        file, "BusinessCard", {
        // After a successful upload, refresh business card images one second later; failures are
        // ignored.
        Handler().postDelayed({
            CBContactsRequests.getImages("BusinessCard", null, null)
        }, 1000)
    }, {})

    /**
     * Tidies a contact in place before it is stored or sent, and returns it. Names are trimmed,
     * blank entries are dropped from every list, repeated entries are kept once (emails ignoring
     * case, phones after normalizeContact), and exactly one job stays primary. A contact without a
     * contactId, or one the server flagged as deleted, cannot be stored and gives null.
     */
    fun cleanContact(contact: CBContactBean): CBContactBean? {
        if (CBUtil.isEmpty(contact.contactId) || contact.isDeleted) {
            return null
        }
        contact.prefix = contact.prefix?.trim() ?: ""
        contact.firstName = contact.firstName?.trim() ?: ""
        contact.lastName = contact.lastName?.trim() ?: ""

        val emails = ArrayList<CBEmailBean>()
        contact.emails.orEmpty().forEach { email ->
            if (email != null && !CBUtil.isEmpty(email.value)) {
                email.value = email.value.trim()
                if (emails.none { it.value.equals(email.value, true) }) {
                    emails.add(email)
                }
            }
        }
        contact.emails = emails

        val phones = ArrayList<CBPhoneBean>()
        contact.phones.orEmpty().forEach { phone ->
            if (phone != null && !CBUtil.isEmpty(phone.value)) {
                phone.value = phone.value.trim()
                // "+1 (555) 123-4567" and "15551234567" are the same number.
                val number = phone.value.normalizeContact()
                if (phones.none { it.value.normalizeContact().equals(number, true) }) {
                    phones.add(phone)
                }
            }
        }
        contact.phones = phones

        val addresses = ArrayList<CBAddressBean>()
        contact.addresses.orEmpty().forEach { address ->
            if (address != null && isAddressEligible(address) && !addresses.contains(address)) {
                addresses.add(address)
            }
        }
        contact.addresses = addresses

        contact.jobs = cleanJobs(contact.jobs.orEmpty())

        val ims = ArrayList<CBImBean>()
        contact.ims.orEmpty().forEach { im ->
            if (im != null && !CBUtil.isEmpty(im.value) && !ims.contains(im)) {
                ims.add(im)
            }
        }
        contact.ims = ims

        val urls = ArrayList<CBUrlBean>()
        contact.urls.orEmpty().forEach { url ->
            if (url != null && !CBUtil.isEmpty(url.value) && !urls.contains(url)) {
                urls.add(url)
            }
        }
        contact.urls = urls

        val notes = ArrayList<CBNoteBean>()
        contact.notes.orEmpty().forEach { note ->
            if (note != null && !CBUtil.isEmpty(note.value) && !notes.contains(note)) {
                notes.add(note)
            }
        }
        contact.notes = notes

        val socialProfiles = ArrayList<CBSocialProfileBean>()
        contact.socialProfiles.orEmpty().forEach { social ->
            if (social != null && !CBUtil.isEmpty(social.url)
                    && socialProfiles.none { it.url.equals(social.url, true) }) {
                socialProfiles.add(social)
            }
        }
        contact.socialProfiles = socialProfiles

        // A profile without a birth day and month holds no date.
        val profile: CBProfileBean? = contact.profile
        if (profile != null && profile.birthDay == 0 && profile.birthMonth == 0) {
            contact.profile = null
        }
        return contact
    }

    /**
     * Trims titles and organizations, drops jobs with neither, keeps repeats (ignoring case) once
     * and leaves exactly one primary job: the first one flagged, or else the first job.
     */
    private fun cleanJobs(jobs: List<CBContactJobBean?>): ArrayList<CBContactJobBean> {
        val cleaned = ArrayList<CBContactJobBean>()
        jobs.forEach { job ->
            if (job != null) {
                job.title = job.title?.trim() ?: ""
                job.organization = job.organization?.trim() ?: ""
                if (job.title.isNotEmpty() || job.organization.isNotEmpty()) {
                    val same = cleaned.firstOrNull {
                        it.title.equals(job.title, true) && it.organization.equals(job.organization, true)
                    }
                    if (same == null) {
                        cleaned.add(job)
                    } else if (job.isPrimary) {
                        same.isPrimary = true
                    }
                }
            }
        }
        var primaryFound = false
        cleaned.forEach { job ->
            job.isPrimary = job.isPrimary && !primaryFound
            primaryFound = primaryFound || job.isPrimary
        }
        if (!primaryFound && cleaned.isNotEmpty()) {
            cleaned[0].isPrimary = true
        }
        return cleaned
    }

    /**
     * An address is kept when any of its lines, city, state, postal code or country is filled. The
     * type alone does not count.
     */
    fun isAddressEligible(address: CBAddressBean): Boolean =
            listOf(address.address1, address.address2, address.city, address.stateOrProvince,
                    address.postalCode, address.countryName).any { !CBUtil.isEmpty(it) }

    /**
     * True when this device contact was already read with the same content. Otherwise its new
     * version is recorded, replacing the older version of the same device contact, and false is
     * returned, so each change is reported once.
     */
    @Synchronized
    fun isContactSame(contact: CBContactBean): Boolean {
        val running = parseContactVersions
        val versions = running ?: readVersions(CBPreferences.getContactIdsSet(), CBDataManagerIsContactSameType().type)
        val same = recordVersion(versions, contact.requestId ?: contact.contactId ?: "", contactVersion(contact))
        if (running == null && !same) {
            CBPreferences.setContactIdsSet(gson.toJson(versions))
        }
        return same
    }

    /**
     * Returns the NAB contacts whose content changed since they were last accepted here, and records
     * their new versions in one write.
     */
    @Synchronized
    fun filterChangedNabContacts(contacts: List<Contact>): List<Contact> {
        val versions = readVersions(CBPreferences.getNabIdsSet(), CBDataManagerIsNabContactSameType().type)
        val changed = contacts.filterNot { isNabContactSame(it, versions) }
        if (changed.isNotEmpty()) {
            CBPreferences.setNabIdsSet(gson.toJson(versions))
        }
        return changed
    }

    private fun isNabContactSame(contact: Contact, versions: HashSet<String>): Boolean {
        val content = StringBuilder()
        content.append(contact.firstName).append(contact.middleName).append(contact.lastName)
        contact.jobs.forEach { content.append(it.title).append(it.department).append(it.company) }
        contact.emails.forEach { content.append(it.type).append(it.value) }
        contact.phones.forEach { content.append(it.type).append(it.value) }
        contact.socialNetworks.forEach { content.append(it.type).append(it.value) }
        contact.addresses.forEach {
            content.append(it.street1).append(it.street2).append(it.postalCode).append(it.city)
                    .append(it.geographicArea).append(it.country).append(it.type)
        }
        return recordVersion(versions, contact.deviceContactId, content.toString().lowercase(Locale.ROOT).md5())
    }

    /**
     * The content part of a contact version: names, emails and phones sorted so that row order
     * does not matter, then jobs and addresses, lower-cased and hashed.
     */
    private fun contactVersion(contact: CBContactBean): String {
        val emails = contact.emails.orEmpty().filter { it?.value != null }
                .sortedWith(EmailSortComparator<CBEmailBean>()).joinToString(",", transform = EmailValueSelector)
        val phones = contact.phones.orEmpty().filter { it?.value != null }
                .sortedWith(PhoneSortComparator<CBPhoneBean>()).joinToString(",", transform = PhoneValueSelector)
        val jobs = contact.jobs.orEmpty().joinToString(",") { "${it?.title}/${it?.organization}" }
        val addresses = contact.addresses.orEmpty().joinToString(",") {
            "${it?.address1}/${it?.address2}/${it?.city}/${it?.stateOrProvince}/${it?.postalCode}/${it?.countryName}"
        }
        return "${contact.firstName}${contact.lastName}$emails$phones$jobs$addresses".lowercase(Locale.ROOT).md5()
    }

    /**
     * Entries are "key|hash". Returns true when that exact entry is stored; otherwise stores it in
     * place of any older entry with the same key and returns false.
     */
    private fun recordVersion(versions: HashSet<String>, key: String, hash: String): Boolean {
        val version = "$key|$hash"
        if (versions.contains(version)) {
            return true
        }
        val keyPrefix = "$key|"
        versions.removeAll { it.startsWith(keyPrefix) }
        versions.add(version)
        return false
    }

    private fun readVersions(json: String?, type: Type): HashSet<String> {
        val versions = HashSet<String>()
        readStore<Collection<String?>>(json, type)?.forEach { if (!it.isNullOrEmpty()) versions.add(it) }
        return versions
    }

    @Synchronized
    private fun openContactVersions() {
        if (parseContactVersionUsers++ == 0) {
            parseContactVersions = readVersions(CBPreferences.getContactIdsSet(), CBDataManagerIsContactSameType().type)
        }
    }

    @Synchronized
    private fun closeContactVersions() {
        if (--parseContactVersionUsers == 0) {
            parseContactVersions?.let { CBPreferences.setContactIdsSet(gson.toJson(it)) }
            parseContactVersions = null
        }
    }

    // ---------------------------------------------------------------------------------------
    // Duplicate suggestions, stored as a map from group id to group
    // ---------------------------------------------------------------------------------------

    /**
     * The groups waiting for review: not ignored, and still holding at least two stored contacts.
     */
    fun getDuplicates(): List<CBDupeSuggestionBean> {
        val data = CBData.getInstance()
        return readDuplicates(CBDataManagerGetDuplicatesType().type).values.filter { group ->
            !group.isIgnored && group.contactList.orEmpty().count { data.isContactExists(it) } >= 2
        }
    }

    fun getIgnoredDuplicates(): List<CBDupeSuggestionBean> =
            readDuplicates(CBDataManagerGetIgnoredDuplicatesType().type).values.filter { it.isIgnored }

    /**
     * Replaces the stored groups with a new diagnosis. A group the user ignored before stays
     * ignored.
     */
    @Synchronized
    fun saveDuplicates(duplicates: Map<String, CBDupeSuggestionBean>) {
        val ignoredIds = getIgnoredDuplicates().map { it.dupeSuggestionGroupId.lowercase(Locale.ROOT) }.toSet()
        val groups = LinkedHashMap<String, CBDupeSuggestionBean>()
        duplicates.forEach { (groupId, group) ->
            group.isIgnored = group.isIgnored || ignoredIds.contains(group.dupeSuggestionGroupId.lowercase(Locale.ROOT))
            groups[groupId] = group
        }
        writeDuplicates(groups)
    }

    /**
     * Flags the groups as ignored; they stay stored so a new diagnosis does not suggest them again.
     */
    @Synchronized
    fun ignoreDuplicates(groupIds: List<String>) {
        val groups = readDuplicates(CBDataManagerIgnoreDuplicatesType().type)
        groups.values.forEach { group ->
            if (groupIds.any { it.equals(group.dupeSuggestionGroupId, true) }) {
                group.isIgnored = true
            }
        }
        writeDuplicates(groups)
    }

    /**
     * Drops the groups, for example after their contacts were merged or deleted.
     */
    @Synchronized
    fun removeDuplicateByIds(groupIds: List<String>) {
        val groups = readDuplicates(DupeSuggestionMapType().type)
        val removed = groups.entries.removeAll { (groupId, group) ->
            groupIds.any { it.equals(groupId, true) || it.equals(group.dupeSuggestionGroupId, true) }
        }
        if (removed) {
            writeDuplicates(groups)
        }
    }

    private fun readDuplicates(type: Type): LinkedHashMap<String, CBDupeSuggestionBean> {
        val groups = LinkedHashMap<String, CBDupeSuggestionBean>()
        readStore<Map<String?, CBDupeSuggestionBean?>>(CBPreferences.getDuplicateSuggestions(), type)
                ?.forEach { (groupId, group) ->
                    if (groupId != null && group != null) {
                        groups[groupId] = group
                    }
                }
        return groups
    }

    private fun writeDuplicates(groups: Map<String, CBDupeSuggestionBean>) {
        CBPreferences.setDuplicateSuggestions(gson.toJson(groups, DupeSuggestionMapType().type))
    }

    // ---------------------------------------------------------------------------------------
    // Missing information
    // ---------------------------------------------------------------------------------------

    /**
     * The own contacts (not "me", not shared) that lack a name and company, an email and phone, or
     * either, minus the ones the user hid. A filter keeps only rows whose name, company, email or
     * phone contains it, ignoring case. The rows are ordered by sortKey, which is the contact's sort
     * key or, for a contact with no name and no company, its email or phone.
     */
    @JvmOverloads
    fun getMissingInfoContacts(missingInfo: MissingInfo, filter: String? = null): List<CBMissingAllInformationBean> {
        val result = ArrayList<CBMissingAllInformationBean>()
        val ownContactIds = readOwnContactIds()
        val ignoredIds = readIgnoredMissingIds(CBDataManagerIsContactIgnoredType().type)
        val term = filter?.trim()?.lowercase(Locale.ROOT) ?: ""
        val sortByFirstName = CBPreferences.getContactSortOrder() == 0

        val cursor: Cursor = try {
            CBData.getInstance().missingInfoContacts
        } catch (ex: SQLiteException) {
            CBLog.log("Missing info query failed $ex")
            null
        } ?: return result

        cursor.use { c ->
            while (c.moveToNext()) {
                val contactId = c.getString(c.getColumnIndex(CBData.CONTACTS_CB_ID))
                if (contactId == null || !ownContactIds.contains(contactId) || ignoredIds.contains(contactId)) {
                    continue
                }
                val bean = CBMissingAllInformationBean()
                bean._id = c.getString(c.getColumnIndex(CBData.CONTACTS_ID))
                bean.contactId = contactId
                bean.firstName = c.getString(c.getColumnIndex(CBData.CONTACTS_FIRST_NAME))?.trim() ?: ""
                bean.lastName = c.getString(c.getColumnIndex(CBData.CONTACTS_LAST_NAME))?.trim() ?: ""
                bean.organization = c.getString(c.getColumnIndex(CBData.CONTACTS_ORGANIZATION))?.trim() ?: ""
                bean.emailValue = c.getString(c.getColumnIndex(CBData.EMAIL_VALUE))?.trim() ?: ""
                bean.phoneValue = c.getString(c.getColumnIndex(CBData.PHONE_VALUE))?.trim() ?: ""
                bean.photoUrl = c.getString(c.getColumnIndex(CBData.CONTACTS_PHOTO_URL))
                bean.suggestionCount = c.getString(c.getColumnIndex(CBData.CONTACTS_SUGGESTION_COUNT))
                bean.sortKeyFirst = c.getString(c.getColumnIndex(CBData.CONTACTS_SORT_KEY_FIRST)) ?: ""
                bean.sortKeyLast = c.getString(c.getColumnIndex(CBData.CONTACTS_SORT_KEY_LAST)) ?: ""

                val missesNameAndCompany = bean.firstName.isEmpty() && bean.lastName.isEmpty() && bean.organization.isEmpty()
                val missesEmailAndPhone = bean.emailValue.isEmpty() && bean.phoneValue.isEmpty()
                val wanted = when (missingInfo) {
                    MissingInfo.ALL -> missesNameAndCompany || missesEmailAndPhone
                    MissingInfo.NAME_AND_COMPANY -> missesNameAndCompany
                    MissingInfo.EMAIL_AND_PHONE -> missesEmailAndPhone
                }
                if (!wanted || !matchesFilter(bean, term)) {
                    continue
                }

                // The list adapter builds its sections from the first character of sortKey, so a
                // row that shows its email or phone sorts by it. "#" stands in when nothing is
                // left.
                val storedKey = (if (sortByFirstName) bean.sortKeyFirst else bean.sortKeyLast).trim()
                bean.sortKey = when {
                    !missesNameAndCompany && storedKey.isNotEmpty() -> storedKey
                    bean.emailValue.isNotEmpty() -> bean.emailValue.lowercase(Locale.ROOT)
                    bean.phoneValue.isNotEmpty() -> bean.phoneValue.lowercase(Locale.ROOT)
                    else -> "#"
                }
                result.add(bean)
            }
        }
        result.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.sortKey })
        return result
    }

    /**
     * Hides a contact from the missing-information lists.
     */
    @Synchronized
    fun ignoredMissingContact(contactId: String?) {
        if (CBUtil.isEmpty(contactId)) {
            return
        }
        val ignoredIds = readIgnoredMissingIds(CBDataManagerIgnoredMissingContactType().type)
        if (ignoredIds.add(contactId!!)) {
            CBPreferences.setMissingIgnoredIds(gson.toJson(ignoredIds))
        }
    }

    private fun readIgnoredMissingIds(type: Type): HashSet<String> {
        val ignoredIds = HashSet<String>()
        readStore<Collection<String?>>(CBPreferences.getMissingIgnoredIds(), type)?.forEach {
            if (!it.isNullOrEmpty()) ignoredIds.add(it)
        }
        return ignoredIds
    }

    /**
     * The contactIds of the contacts the user owns: "me" and shared contacts are left out.
     */
    private fun readOwnContactIds(): HashSet<String> {
        val ids = HashSet<String>()
        val cursor: Cursor? = CBData.getInstance().allContactsWithoutShare
        cursor?.use { c ->
            val column = c.getColumnIndex(CBData.CONTACTS_CB_ID)
            while (c.moveToNext()) {
                c.getString(column)?.let { ids.add(it) }
            }
        }
        return ids
    }

    private fun matchesFilter(bean: CBMissingAllInformationBean, term: String): Boolean {
        if (term.isEmpty()) {
            return true
        }
        val fields = listOf(bean.firstName, bean.lastName, "${bean.firstName} ${bean.lastName}",
                bean.organization, bean.emailValue, bean.phoneValue)
        return fields.any { it.lowercase(Locale.ROOT).contains(term) }
                || (bean.phoneValue.isNotEmpty() && term.normalizeContact().isNotEmpty()
                && bean.phoneValue.normalizeContact().contains(term.normalizeContact()))
    }

    // ---------------------------------------------------------------------------------------
    // Ids queued while offline; the senders clear each store once the server accepts it
    // ---------------------------------------------------------------------------------------

    /** Queues a contact deleted while offline. */
    @Synchronized
    fun saveDeleteId(contactId: String?) {
        appendId(contactId, CBPreferences.getDeletedContactsIds(), DeleteIdListType().type) {
            CBPreferences.setDeletedContactsIds(it)
        }
    }

    fun getDeletedIds(): List<String> =
            readIds(CBPreferences.getDeletedContactsIds(), CBDataManagerGetDeletedIdsType().type)

    /** Queues an email-signature saved as a contact while offline. */
    @Synchronized
    fun saveSignatureId(sigId: String?) {
        appendId(sigId, CBPreferences.getSavedSignaturesIds(), SignatureIdListType().type) {
            CBPreferences.setSavedSignaturesIds(it)
        }
    }

    fun getSignatureIds(): List<String> =
            readIds(CBPreferences.getSavedSignaturesIds(), CBDataManagerGetSignatureIdsType().type)

    /** Queues an email-signature ignored while offline. */
    @Synchronized
    fun saveIgnoreSignatureId(sigId: String?) {
        appendId(sigId, CBPreferences.getIgnoreSignaturesIds(), IgnoreSignatureIdListType().type) {
            CBPreferences.setIgnoreSignaturesIds(it)
        }
    }

    fun getIgnoreSignatureIds(): List<String> =
            readIds(CBPreferences.getIgnoreSignaturesIds(), CBDataManagerGetIgnoreSignatureIdsType().type)

    /** Queues an update suggestion accepted while offline. */
    @Synchronized
    fun savedSuggestionId(suggestionId: String?) {
        appendId(suggestionId, CBPreferences.getSavedSuggestionIds(), SavedSuggestionIdListType().type) {
            CBPreferences.setSavedSuggestionIds(it)
        }
    }

    fun getSaveSuggestionIds(): List<String> =
            readIds(CBPreferences.getSavedSuggestionIds(), CBDataManagerGetSaveSuggestionIdsType().type)

    /** Queues an update suggestion ignored while offline. */
    @Synchronized
    fun saveIgnoreSuggestionId(suggestionId: String?) {
        appendId(suggestionId, CBPreferences.getIgnoreSuggestionIds(), IgnoreSuggestionIdListType().type) {
            CBPreferences.setIgnoreSuggestionIds(it)
        }
    }

    fun getIgnoreSuggestionIds(): List<String> =
            readIds(CBPreferences.getIgnoreSuggestionIds(), CBDataManagerGetIgnoreSuggestionIdsType().type)

    private fun readIds(json: String?, type: Type): ArrayList<String> {
        val ids = ArrayList<String>()
        readStore<List<String?>>(json, type)?.forEach {
            if (!it.isNullOrBlank() && !ids.contains(it)) ids.add(it)
        }
        return ids
    }

    private fun appendId(id: String?, json: String?, type: Type, save: (String) -> Unit) {
        if (id.isNullOrBlank()) {
            return
        }
        val ids = readIds(json, type)
        if (!ids.contains(id)) {
            ids.add(id)
            save(gson.toJson(ids))
        }
    }

    // ---------------------------------------------------------------------------------------
    // Local backups
    // ---------------------------------------------------------------------------------------

    /**
     * Records a finished backup. A stored backup with the same title and user is replaced.
     */
    @Synchronized
    fun saveBackup(backup: CBBackup.Backup) {
        val backups = readBackups(BackupSetType().type)
        backups.removeAll { isSameBackup(it, backup) }
        backups.add(backup)
        writeBackups(backups)
    }

    @Synchronized
    fun deleteBackup(backup: CBBackup.Backup) {
        val backups = readBackups(CBDataManagerDeleteBackupType().type)
        if (backups.removeAll { isSameBackup(it, backup) }) {
            writeBackups(backups)
        }
    }

    /**
     * The backups of the logged-in user. Backups saved without a user belong to everyone.
     */
    fun getSavedBackups(): List<CBBackup.Backup> {
        val user = CBPreferences.getLoginUser() ?: ""
        return readBackups(CBDataManagerGetSavedBackupsType().type).filter {
            CBUtil.isEmpty(it.userEmail) || it.userEmail.equals(user, true)
        }
    }

    private fun isSameBackup(first: CBBackup.Backup, second: CBBackup.Backup): Boolean =
            first.title == second.title && (first.userEmail ?: "").equals(second.userEmail ?: "", true)

    private fun readBackups(type: Type): ArrayList<CBBackup.Backup> {
        val backups = ArrayList<CBBackup.Backup>()
        readStore<Collection<CBBackup.Backup?>>(CBPreferences.getBackups(), type)?.forEach {
            if (it != null) backups.add(it)
        }
        return backups
    }

    private fun writeBackups(backups: List<CBBackup.Backup>) {
        CBPreferences.setBackups(gson.toJson(LinkedHashSet(backups), BackupSetType().type))
    }

    /**
     * Reads one JSON store. An empty value, or one that no longer parses, reads as null.
     */
    private fun <T> readStore(json: String?, type: Type): T? {
        if (json.isNullOrBlank()) {
            return null
        }
        return try {
            gson.fromJson<T>(json, type)
        } catch (ex: JsonParseException) {
            CBLog.log("Unreadable data store $ex")
            null
        }
    }
}
