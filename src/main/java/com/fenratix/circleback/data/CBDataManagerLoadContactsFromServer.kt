package com.fenratix.circleback.data

import android.annotation.SuppressLint
import com.fenratix.circleback.bean.contact.CBContactBean
import com.fenratix.circleback.util.CBLog
import com.fenratix.circleback.util.CBPreferences
import com.google.gson.Gson
import java.util.Locale

@SuppressLint("CheckResult")
fun loadContactsFromServer(contacts: List<CBContactBean>, contactList: ArrayList<String>, ids: List<CBContactBean>) {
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
