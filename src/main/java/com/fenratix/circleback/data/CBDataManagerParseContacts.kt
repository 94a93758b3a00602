package com.fenratix.circleback.data

import android.database.Cursor
import android.provider.ContactsContract
import com.fenratix.circleback.bean.contact.CBContactBean
import com.fenratix.circleback.nabUpload.ParseContactListener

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
    // All rows are read into contactList before this delete runs, so the list stays complete.
    CBData.getInstance().deleteForLogout()
    CBDataManager.parseContactsFromNab(contactList, parseContactListener)
}
