/*
 * Runs a contact-book sync as a chain of states and a separate path that parses, uploads and
 * stores contacts. Callers feed executeTasks one CBState at a time. GET_USER_ID starts a run and
 * fetches a user id only when none is stored. USER_ID_SUCCESS then leads to parsing, PARSE_SUCCESS
 * to uploading, and UPLOAD_SUCCESS ends the run. isRunning stops overlapping runs, and
 * isParseRunning guards executeContacts the same way. executeContacts uploads parsed contacts when
 * online or stores them locally when offline. After a one-second delay it broadcasts completion
 * and refreshes suggestions and diagnostics.
 */
package com.fenratix.circleback.nabUpload

import android.content.Intent
import android.os.Handler

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.fenratix.circleback.CBApplication
import com.fenratix.circleback.bean.contact.CBContactBean
import com.fenratix.circleback.core.CBContactsManager
import com.fenratix.circleback.data.CBData
import com.fenratix.circleback.data.CBDataManager
import com.fenratix.circleback.data.ContactUploader
import com.fenratix.circleback.util.CBPreferences
import com.fenratix.circleback.util.CBUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CBNabTaskGenerator{
    /**
     * Set when a run starts and cleared only by NAB_UPLOAD_SUCCESS, so any GET_USER_ID in between
     * returns at once.
     */
    private var isRunning: Boolean = false
    var isParseRunning: Boolean = false

    fun  executeTasks(state: CBState){
        when(state){
            CBState.NAB_GET_USER_ID ->{
                if (isRunning){
                    return
                }
                isRunning = true
                // A stored user id skips the fetch step and goes straight to parsing.
                if (CBPreferences.getNewNabUserId().isNotEmpty()) {
                    NabTaskCreator.parseNabContacts()
                } else {
                    NabTaskCreator.fetchUserId()
                }
            }
            // Only GET_USER_ID checks isRunning; the later states act whenever they are passed in.
            CBState.NAB_USER_ID_SUCCESS ->{
                NabTaskCreator.parseNabContacts()
            }
            CBState.NAB_PARSE_SUCCESS ->{
                NabTaskCreator.uploadNab()
            }
            CBState.NAB_UPLOAD_SUCCESS ->{
                // Clears the flag set at start, which lets another run begin.
                isRunning = false
            }
            else ->{
            }
        }
    }

    /**
     * When isFromWelCome is true, the parsed contacts are neither uploaded nor stored, and only
     * the completion step runs.
     */
    fun executeContacts(isFromWelCome: Boolean){
        if (isParseRunning){
            return
        }
        isParseRunning = true
        CBDataManager.parseContactsFromNab(null, object :  ParseContactListener{
            override fun onParseCompleted(contacts: List<CBContactBean?>?) {
                // The listener contract allows a null list and null entries; only real contacts
                // are uploaded or stored.
                val parsedContacts = contacts?.filterNotNull().orEmpty()
                // With an empty parse result or a welcome-screen call, the code goes straight to
                // the completion step.
                if (parsedContacts.isNotEmpty() && !isFromWelCome) {
                    if (CBUtil.isNetworkAvailable()) {
                        val uploader = ContactUploader.getInstance()
                        uploader.contactList.addAll(parsedContacts)
                        // This listener object is passed to the uploader along with the queued
                        // contacts.
                        uploader.startUpload(this)
                    } else {
                        // When offline, each contact gets a fresh UUID as its id and is marked not
                        // uploaded before it is upserted locally.
                        for (i in parsedContacts.indices) {
                            val cbContactBean = parsedContacts[i]
                            cbContactBean.contactId = CBUtil.getUUID()
                            cbContactBean.isUploaded = false
                            CBData.getInstance().upsertContact(cbContactBean, false)
                        }
                        // The count is ignored by onUploadCompleted, so 0 only stands in for the
                        // call.
                        onUploadCompleted(0)
                    }
                } else onUploadCompleted(0)
                // Cleared at the end of the parse callback, which lets the next executeContacts
                // call proceed.
                isParseRunning = false
            }

            override fun onUploadCompleted(count: Int) {

                // Launching on Main makes the no-argument Handler use the main looper, so the
                // broadcast and follow-up calls run on the main thread 1000 ms later.
                CoroutineScope(Dispatchers.Main).launch {
                    Handler().postDelayed(
                        Runnable {
                            val localBroadcastIntent = Intent("broadcast_fetch_complete")
                            LocalBroadcastManager.getInstance(CBApplication.context()).sendBroadcast(
                                localBroadcastIntent)
                            CBContactsManager.fetchSuggestions()
                            CBDataManager.diagnoseContacts()

                        }, 1000)
                }
            }

            // Progress callbacks for diagnosing and parsing are accepted but do nothing here.
            override fun onDiagnoseProcess(total: Int, count: Int) {

            }

            override fun onParseProcess(total: Int, count: Int) {

            }
        })
    }


}
