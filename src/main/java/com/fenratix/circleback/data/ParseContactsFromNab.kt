package com.fenratix.circleback.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.provider.ContactsContract
import com.fenratix.circleback.CBApplication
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
import com.fenratix.circleback.util.CBLog
import com.fenratix.circleback.util.CBPreferences
import com.fenratix.circleback.util.CBUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import java.util.Calendar

/**
 * Builds one list from the given beans plus every device contact and passes it to
 * getAutoMergedContacts together with parseContactListener. A null contactList only drops the
 * first part. A failed read of the device contacts still ends in that merge call, with whatever
 * was collected up to that point.
 */
internal suspend fun parseContactsFromNab(contactList: ArrayList<CBContactBean>?,
                                        parseContactListener: ParseContactListener?) {

    val context = CBApplication.getInstance().applicationContext
    val contactsTotal = arrayListOf<CBContactBean>()
    val db = contactList


    // Null when contactList is null, so the log shows "null" and not 0.
    val size = contactList?.size
    CBLog.log("Migration Contacts -->" + " DB Size " + size)

    // Given beans enter contactsTotal ahead of any device contact, keeping their order.
    db?.forEach {
        if (it.requestId.isNullOrEmpty()) {
            // Gives every given bean a requestId before the merge. Beans that already have one
            // keep it.
            it.requestId = System.currentTimeMillis().toString()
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
            var countProcessed = 0

            if (mContactCount.moveToFirst()) {

                do {
                    val contact = Contact()
                    val mContact = CBContactBean()
                    var cursor: Cursor? = null
                    // Errors inside this try affect only the current contact. A SecurityException
                    // skips it and the loop goes on to the next one.
                    try {
                        val contactId = mContactCount.getLong(mContactCount.getColumnIndex(ContactsContract.Contacts._ID))

                        contact.setDeviceContactId(contactId.toString())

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

                                                        email.setType(contactType)
                                                        email.setValue(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)) ?: "")
                                                        // Empty addresses are not stored, in either list.
                                                        if (email.getValue().isNotEmpty()) {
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

                                                        address.setType(addressType)
                                                        address.setStreet1(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)) ?: "")
                                                        address.setCity(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)) ?: "")
                                                        address.setPostalCode(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)) ?: "")
                                                        address.setCountry(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)) ?: "")
                                                        address.setGeographicArea(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION)) ?: "")

                                                        // Kept if any of street, city, postcode or region is
                                                        // set. Country alone does not count: "" + "" + "" +
                                                        // "" with country "US" is dropped.
                                                        if ((address.getStreet1() + address.getCity() + address.getPostalCode() + address.getGeographicArea()).isNotEmpty()) {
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
                                                            cbAddress.address2 = poBox + ", " + phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD))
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
                                                        phone.setType(contactType)
                                                        phone.setValue(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) ?: "")

                                                        cbPhone.type = contactType
                                                        cbPhone.value = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) ?: ""

                                                        // Numbers are stored as written, without
                                                        // normalizing. An empty number is dropped from both
                                                        // lists.
                                                        if (phone.getValue().isNotEmpty()) {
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
                                                        bean.setType(socialNetwork)
                                                        bean.setValue(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA)) ?: "")

                                                        if (bean.getValue().isNotEmpty()) {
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
                                    countProcessed += 1
                                    parseContactListener.parsingOfContacts(count.toFloat(), countProcessed)
                                }
                            }
                        }

                        // Values are sorted so that row order does not change the key. For
                        // example, emails "b@x" and "a@x" become "a@x,b@x".
                        val emailsString = if (mContact.emails.isEmpty()) "" else mContact.emails.sortedBy { it.value }.toMutableList().joinToString(separator = ",") { it.value }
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
