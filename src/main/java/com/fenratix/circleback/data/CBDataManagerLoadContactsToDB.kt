package com.fenratix.circleback.data

import android.annotation.SuppressLint
import com.fenratix.circleback.bean.contact.CBContactBean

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
