/*
 * Routes contact, signature and suggestion actions either to the server or to local storage,
 * depending on whether a network is available when the action is called. Online, a request goes
 * through CBContactsRequests or CBSigCapRequests, and local data changes only in its success
 * callback. Offline, the change is written at once to CBData, CBSigCapData or CBSuggestionData,
 * and signature and suggestion ids are also recorded through CBDataManager. Callers hear the
 * outcome through OnNetworkActions: online after server success, offline after a local save, or
 * onError with the throwable's message. syncContactsToServer later sends stored deletions and
 * pending contacts, and only when online.
 */
package com.fenratix.circleback.data.offlinehelper

import android.database.Cursor
import android.provider.BaseColumns

import com.fenratix.circleback.CBApplication
import com.fenratix.circleback.bean.contact.CBContactBean
import com.fenratix.circleback.bean.contact.ContactUploadBean
import com.fenratix.circleback.bean.signatures.SignatureIdsBean
import com.fenratix.circleback.core.CBContactsManager
import com.fenratix.circleback.data.CBData
import com.fenratix.circleback.data.CBDataManager
import com.fenratix.circleback.data.CBSigCapData
import com.fenratix.circleback.data.CBSuggestionData
import com.fenratix.circleback.request.CBContactsRequests
import com.fenratix.circleback.request.CBSigCapRequests
import com.fenratix.circleback.util.CBLog
import com.fenratix.circleback.util.CBPreferences
import com.fenratix.circleback.util.CBUtil
import com.fenratix.circleback.util.showMessage

object CBCrudManager {


    /**
     * Online, the server response goes straight to listener.online, and a failure with no message
     * reaches onError as an empty string. Offline, the contact is stored locally and offline() is
     * reported without any server call.
     */
    fun addContact(contact: ContactUploadBean, listener: OnNetworkActions) {
        if (CBUtil.isNetworkAvailable()) {
            CBContactsRequests.addContact(contact, { onNext -> listener.online(onNext) }, { throwable ->
                listener.onError(throwable?.message ?: "")
            })
        } else {
            //offline add contact
            if (contact.contact.contactId.isNullOrEmpty()) {
                // Only contacts without an id get a fresh UUID, used as both requestId and
                // contactId so the local row has a key. A contact that already has an id keeps it.
                contact.contact.requestId = CBUtil.getUUID()
                contact.contact.contactId = contact.contact.requestId
            }
            contact.contact.isUploaded = false
            CBData.getInstance().upsertContact(contact.contact, false)
            listener.offline()
        }
    }

    /**
     * For each signature id, the stored contact is looked up by the signature's row id and tagged
     * with the id as requestId. It is then passed to addContact, the selected principal's saved
     * counter goes up by one, and the cached signature is dropped. Online, this loop waits for the
     * batch saveSignatures call to succeed; on failure nothing changes locally and only onError
     * fires.
     */
    fun saveSignature(signature: SignatureIdsBean, listener: OnNetworkActions) {
        if (CBUtil.isNetworkAvailable()) {
            // The listener gets no call of its own on this path; its callbacks come from
            // addContact, once per signature id.
            CBSigCapRequests.saveSignatures(signature, { response ->
                for (sigId in signature.signatureIds) {
                    // map signature to contact
                    val contact = CBSigCapData.getContact(CBSigCapData.getInstance().getContactRowID(sigId))
                    // assign signature id to contact Request ID
                    contact.requestId = sigId

                    contact.isEmailScanContact = true

                    // Create request bean for contact
                    val addContactRequest = ContactUploadBean()
                    addContactRequest.contact = contact

                    /* Add contact */
                    addContact(addContactRequest,listener)

                    // increase signature saved count for this user.
                    CBSigCapData.getInstance().saveSigCapSavedCount(CBPreferences.getSigCapSelectedPrincipalId(),
                            CBSigCapData.getInstance().getSigCapSavedCount(CBPreferences.getSigCapSelectedPrincipalId()) + 1)

                    // delete signature from cache
                    CBSigCapData.getInstance().deleteSignatureById(sigId)
                }
            }, { err ->
                listener.onError(err?.message ?: "")
            })
        } else {
            // Offline, the same per-id steps run at once, and each id is also recorded through
            // CBDataManager.
            for (sigId in signature.signatureIds) {
                // map signature to contact
                val contact = CBSigCapData.getContact(CBSigCapData.getInstance().getContactRowID(sigId))

                // assign signature id to contact Request ID
                contact.requestId = sigId

                contact.isEmailScanContact = true

                // Create request bean for contact
                val addContactRequest = ContactUploadBean()
                addContactRequest.contact = contact

                /* Add contact */
                addContact(addContactRequest,listener)

                // save signature id in the list of not synchronized items
                CBDataManager.saveSignatureId(sigId)

                // increase signature saved count for this user.
                CBSigCapData.getInstance().saveSigCapSavedCount(CBPreferences.getSigCapSelectedPrincipalId(),
                        CBSigCapData.getInstance().getSigCapSavedCount(CBPreferences.getSigCapSelectedPrincipalId()) + 1)

                // delete signature from cache
                CBSigCapData.getInstance().deleteSignatureById(sigId)
            }
            // This final offline() follows the addContact calls, each of which also notifies the
            // listener, so a batch of 3 ids can produce up to 4 callbacks.
            listener.offline()
        }
    }

    /**
     * Online, counters and cache change only after ignoreSignatures succeeds, and the listener
     * then gets a single online(null). Offline, every id is recorded through CBDataManager and
     * handled locally straight away.
     */
    fun ignoreSignatures(signature: SignatureIdsBean, listener: OnNetworkActions) {
        if (CBUtil.isNetworkAvailable()) {
            // Each id adds one to the ignored count read just before it, so ignoring 2 signatures
            // with a stored count of 5 leaves 7.
            CBSigCapRequests.ignoreSignatures(signature, { response ->
                for (sigId in signature.signatureIds) {

                    // increase signature ignored count for this user.
                    CBSigCapData.getInstance().saveSigCapIgnoredCount(CBPreferences.getSigCapSelectedPrincipalId(),
                            CBSigCapData.getInstance().getSigCapIgnoredCount(CBPreferences.getSigCapSelectedPrincipalId()) + 1)

                    // Delete saved signature from the db
                    CBSigCapData.getInstance().deleteSignatureById(sigId)
                }
                listener.online(null)
            }, { err ->
                listener.onError(err?.message ?: "")
            })
        } else {
            for (sigId in signature.signatureIds) {
                // save signature id in the list of not synchronized items
                CBDataManager.saveIgnoreSignatureId(sigId)

                // increase signature ignored count for this user.
                CBSigCapData.getInstance().saveSigCapIgnoredCount(CBPreferences.getSigCapSelectedPrincipalId(),
                        CBSigCapData.getInstance().getSigCapIgnoredCount(CBPreferences.getSigCapSelectedPrincipalId()) + 1)

                // delete signature from cache
                CBSigCapData.getInstance().deleteSignatureById(sigId)
            }
            listener.offline()
        }
    }

    /**
     * The local copy is written on both paths, and isUploaded records which state it holds: true
     * only after the server accepted the update, false when saved offline. An online failure
     * leaves the local row untouched.
     */
    fun updateContact(contact: ContactUploadBean, listener: OnNetworkActions) {
        if (CBUtil.isNetworkAvailable()) {
            CBContactsRequests.updateContact(contact, { response ->
                contact.contact.isUploaded = true
                CBData.getInstance().upsertContact(contact.contact, false)
                // Unlike addContact, the listener here receives the local contact bean rather than
                // the server response.
                listener.online(contact.contact)
            }, { err ->
                listener.onError(err?.message ?: "")
            })
        } else {
            contact.contact.isUploaded = false
            CBData.getInstance().upsertContact(contact.contact, false)
            listener.offline()
        }
    }

    /**
     * contactsWithUpdates drops by one per saved suggestion, for example from 3 to 2. Online, this
     * happens only on success; offline, it happens at once and the suggestion id is recorded. Both
     * paths upsert with true, while the contact methods pass false.
     */
    fun saveSuggestions(suggestionId: String, contact: CBContactBean, listener: OnNetworkActions) {
        if (CBUtil.isNetworkAvailable()) {
            CBContactsRequests.saveSuggestion(suggestionId, { response ->
                CBContactsManager.contactsWithUpdates--
                contact.isUploaded = true
                CBData.getInstance().upsertContact(contact, true)
                listener.online(contact)
            }, { err ->
                listener.onError(err?.message ?: "")
            })

        } else {
            CBContactsManager.contactsWithUpdates--
            contact.isUploaded = false
            CBDataManager.savedSuggestionId(suggestionId)
            CBData.getInstance().upsertContact(contact, true)
            listener.offline()
        }
    }

    /**
     * Online, the suggestion is removed locally only after the server accepts the ignore. Offline,
     * it is removed at once and suggestionId is recorded through CBDataManager.
     */
    fun ignoreSuggestions(suggestionId: String, contactId: String, listener: OnNetworkActions) {
        if (CBUtil.isNetworkAvailable()) {
            CBContactsRequests.ignoreSuggestion(suggestionId, { onNext ->
                CBContactsManager.contactsWithUpdates--
                CBSuggestionData.ignoreSuggestion(contactId)
                listener.online(null)
            }, { err ->
                listener.onError(err?.message ?: "")
            })
        } else {
            CBContactsManager.contactsWithUpdates--
            CBSuggestionData.ignoreSuggestion(contactId)
            CBDataManager.saveIgnoreSuggestionId(suggestionId)
            listener.offline()
        }
    }


    /**
     * Each id is removed from both the contact store and its groups. Online, this waits for
     * deleteContacts to succeed, so after an error the local data stays as it was.
     */
    public fun deleteContact(contacts: List<String>, listener: OnNetworkActions) {
        if (CBUtil.isNetworkAvailable()) {
            CBContactsRequests.deleteContacts(contacts, { onNext ->
                // now delete the saved ids from db as well
                for (contactId in contacts) {
                    CBData.getInstance().deleteContact(contactId)
                    CBData.getInstance().removeContactFromGroup(contactId)
                }
                listener.online(null)
            }, { err ->
                listener.onError(err?.message ?: "")
            })
        } else {
            for (contactId in contacts) {
                CBData.getInstance().deleteContact(contactId)
                CBData.getInstance().removeContactFromGroup(contactId)
            }
            listener.offline()
        }
    }

    /**
     * Does nothing when offline. It first sends the stored deleted ids, then sends every contact
     * from the pending cursor as an addContact request; neither step reports to a listener.
     */
    fun syncContactsToServer() {
        if (CBUtil.isNetworkAvailable()) {
            // Sync deleted contacts

            val deletedIds = CBDataManager.getDeletedIds()
            if (!deletedIds.isNullOrEmpty()) {
                CBContactsRequests.deleteContacts(deletedIds, { onNext ->
                    // now delete the saved ids from db as well
                    for (contactId in deletedIds) {
                        CBData.getInstance().deleteContact(contactId)
                        CBData.getInstance().removeContactFromGroup(contactId)
                    }
                    // Stored ids are reset only in the success callback; the empty error handler
                    // leaves them in place for the next sync.
                    CBPreferences.setDeletedContactsIds("")
                }, { })
            }


            // query all contacts which are not uploaded
            val c: Cursor? = CBData.getInstance().pendingContacts
            val contacts: MutableList<CBContactBean> = ArrayList()
            // A null or empty cursor skips the loop. The else branch closes an empty non-null
            // cursor, and use closes it after iteration.
            if (c != null && c.moveToFirst()) {
                c.moveToFirst()
                c.use { cursor ->
                    do {
                        // main table row id for the contact
                        val rowId: Int = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))

                        // get contact id by passing the row id of main table
                        val contactId: String? = CBData.getInstance().getContactID(rowId)

                        // now get the contact data from DB by its id
                        val contact: CBContactBean? = CBData.getContact(contactId)

                        // now push the contact in the request list
                        if (contact != null) contacts.add(contact)
                    } while (cursor.moveToNext())
                }
            } else {
                c?.close()
            }
            // Shows how many contacts were collected for upload, for example "Contacts size 2".
            CBApplication.getInstance().showMessage("Contacts size " + contacts.size)

            // Sync all contacts
            for (contact in contacts) {
                // Create request bean for contact
                val addContactRequest = ContactUploadBean()
                addContactRequest.contact = contact
                // Success results are ignored and failures are only logged, so this loop changes
                // no local state.
                CBContactsRequests.addContact(addContactRequest, { onNext -> }, { error ->
                    if (error != null) {
                        CBLog.log(error.message ?: "")
                    }
                })
            }


        }

    }

}
