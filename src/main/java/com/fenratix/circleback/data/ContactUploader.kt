package com.fenratix.circleback.data

import android.content.ContentUris
import android.os.Handler
import android.provider.BaseColumns
import android.provider.ContactsContract
import android.util.Log

import com.fenratix.circleback.CBApplication
import com.fenratix.circleback.bean.contact.CBContactBean
import com.fenratix.circleback.bean.contact.ContactListUploadBean
import com.fenratix.circleback.nabUpload.ParseContactListener
import com.fenratix.circleback.request.CBContactsRequests
import com.fenratix.circleback.util.CBLog

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Uploads queued contacts in batches of up to 200, then uploads profile photos one contact at a
 * time.
 */
class ContactUploader {

    val contactList = mutableListOf<CBContactBean>()
    var uploadListener: ParseContactListener? = null

    //total Contact to upload
    var totalCount = 0
    private var isRunning = false
    private var isRunningImages = false

    private val contactsWithImages = mutableListOf<CBContactBean>()

    //creates a new uploader
    companion object {
        fun getInstance() = ContactUploader()
    }

    /**
     * The listener is replaced even when a run is already active, so later batches report to the
     * newest listener.
     */
    fun startUpload(
        listener: ParseContactListener,
    ) {
        uploadListener = listener

        if (isRunning)
            return

        // Queue size when upload starts; it is not updated as batches finish.
        totalCount = contactList.size

        if (contactList.isEmpty())
            return

        uploadContacts()
    }

    fun startUploadImages() {
        if (isRunningImages)
            return

        uploadContactImages()
    }

    private fun uploadContacts() {

        CoroutineScope(Dispatchers.IO).launch {
            if (contactList.isNotEmpty()) {
                isRunning = true

                // Each batch is removed from the queue before sending; for example, 450 queued
                // contacts go out as 200, 200, then 50.
                val list = contactList.take(200)

                contactList.removeAll(list)


                ContactListUploadBean().let {
                    it.contact.addAll(list)

                    CBContactsRequests.addContactList(it, {
                        // Only a non-null response starts the next batch; a failed batch ends the
                        // chain without resetting isRunning.
                        if (it != null) {
                            uploadListener?.onUploadCompleted(list.size)
                            uploadContacts()
                            isRunning = contactList.isNotEmpty()

                            // Photos are gathered only after the last batch has been accepted.
                            if (!isRunning)
                                uploadImages()
                        }
                    }, {

                        CBLog.log("Contact uploading.... Failed!! : Size ${contactList.size}")
                    })
                }
            }
        }
    }

    private fun uploadImages() {
        CoroutineScope(Dispatchers.IO).launch {
            val cursor = CBData.getInstance().allContactImages

            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst()
                contactsWithImages.clear()

                cursor.use { csr ->
                    do {
                        // The provider row _ID is mapped to the app contact through getContactID;
                        // rows with no contact are skipped.
                        val id = csr.getInt(csr.getColumnIndex(BaseColumns._ID))

                        CBData.getContact(CBData.getInstance().getContactID(id))?.let {
                            contactsWithImages.add(it)
                        }
                    } while (csr.moveToNext())
                }
                startUploadImages()
            }
        }
    }

    private fun uploadContactImages() {
        CoroutineScope(Dispatchers.IO).launch {
            if (contactsWithImages.isNotEmpty()) {
                isRunningImages = true

                // One photo per request; each success starts the next, and a failure stops the
                // chain.
                val list = contactsWithImages.take(1)
                contactsWithImages.removeAll(list)


                val requestId = list[0].requestId

                if (!requestId.isNullOrEmpty()) {
                    val contactImageFile: File? =
                        // a request id like "i<123>" wraps the device contact id
                        if (requestId.contains("i<")) {
                            val strReqId =
                                requestId.substringAfter("<")
                                    .substringBefore(">").trim()
                            // For example, "i<123>" yields 123. toLong throws if the text is not
                            // numeric.
                            fetchImage(strReqId.toLong(), list[0].contactId)
                        } else {
                            fetchImage(requestId.toLong(), list[0].contactId)
                        }

                    contactImageFile?.let {

                        it.renameTo(File(it.parent, list[0].contactId))

                        CBContactsRequests.uploadImage(it, "ProfileImage", {
                            uploadContactImages()
                            isRunningImages = contactsWithImages.isNotEmpty()
                            // Refresh profile images one second after each successful photo
                            // upload.
                            Handler().postDelayed({
                                CBContactsRequests.getImages("ProfileImage", null, null)
                            }, 1000)
                        }, {
                            CBLog.log("Contact Image uploading.... Failed!! : Size ${contactsWithImages.size}")
                        })
                    }
                }
            }
        }
    }

    private fun fetchImage(id: Long, contactId: String): File? {
        var file: File? = null

        try {
            val photo = ContactsContract.Contacts.openContactPhotoInputStream(
                CBApplication.getInstance().contentResolver,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)
            )

            // Photos are cached in filesDir/profileImage, one file per contactId.
            val target = File(CBApplication.context().filesDir, "profileImage")
            if (!target.exists()) target.mkdirs()

            file = File(target, contactId)

            if (!file.exists())
                file.delete()

            val outputStream = FileOutputStream(file)
            // copy failures are only logged; the file path is still reported below
            try {
                outputStream.use { fos ->
                    val buffer = ByteArray(4096)
                    var n = 0
                    // Copies in 4096-byte chunks until read returns -1.
                    while (-1 != photo.read(buffer).also { n = it }) {
                        fos.write(buffer, 0, n)
                    }
                    fos.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Returns null if the failure happens before the target file is chosen; otherwise
            // returns that path.
            return file
        }

        return try {
            Log.d("Contact Parsing.", " Contact Image Path ===>" + file?.absolutePath)
            file
        } catch (e: Exception) {
            e.printStackTrace()
            file
        }
    }
}
