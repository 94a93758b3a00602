/*
 * Collects contacts in a shared in-memory list and uploads them to the NAB contacts endpoint in
 * batches of at most 250. Each batch is signed with an HMAC over the path and a seconds timestamp.
 * Uploading starts with uploadCBContacts and then chains itself from each success callback until
 * the list is empty. uploadCBContacts, executeParsingCards and the error callback all lock this
 * object, so taking, clearing and restoring batches never interleave. A per-contact hash map kept
 * in preferences records what each contact looked like when last checked.
 */
package com.fenratix.circleback.nabUpload

import com.android.volley.Response
import com.fenratix.circleback.CBApplication
import com.fenratix.circleback.data.CBData
import com.fenratix.circleback.util.CBLog
import com.fenratix.circleback.util.CBPreferences
import com.fenratix.circleback.util.CBUtil
import com.fenratix.circleback.util.md5
import com.fenratix.circleback.util.showMessage
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * CBOCRTaskCreator is used to create CBContactParsing and Uploading request.
 *
 *
 * Functions of this class:
 *
 *
 * > isCardSame()
 *  - function used to check if the stored hash of a card is unchanged.
 *
 * > getCardHash()
 *  - function used to get hash of card data.
 *
 * > parseCBOCRContacts()
 *  - function to start parsing of contacts.
 *
 * > executeParsingCards()
 *  - function that clears the parsed contacts and walks the cards to be parsed.
 *
 * > uploadCBContacts()
 *  - function used to upload CB contact information to Circleback server.
 *
 */

object CBOCRTaskCreator: CoroutineScope {


    /**
     * Parent job for launched coroutines; Main is the default dispatcher, and parseCBOCRContacts
     * overrides it with IO.
     */
    private val jog: CompletableJob = Job()
    override val coroutineContext: CoroutineContext
        get() = jog + Dispatchers.Main
    /**
     * Contacts waiting for upload, guarded by this object's monitor, which the synchronized
     * methods and the error listener share.
     */
    private val parsedContacts = mutableListOf<Contact>()
    /**
     * Counts successful batch responses for the progress messages; only the success listener
     * increments it, and nothing here resets it.
     */
    var batch:Int =0

    fun parseCBOCRContacts() {
        launch(Dispatchers.IO) {
            showMessage(CBApplication.getInstance(),"Start CB Contacts Parsing..")
            executeParsingCards()
        }
    }

    /**
     * Sends at most one batch per call; later batches are sent from the success listener, so one
     * call's batches go out one after another.
     */
    @Synchronized
    fun uploadCBContacts() {

        if (!parsedContacts.isEmpty()) {

            // take copies up to the first 250 entries into a new list, which stays intact after
            // the removal below; 600 pending contacts go out as 250, 250, then 100.
            val dataToBeUploaded = parsedContacts.take(250)

            // Removed before the request is sent, so the next call starts after this batch; the
            // error listener puts them back at the front so a later call sends them again.
            if(parsedContacts.size>= dataToBeUploaded.size)parsedContacts.removeAll(dataToBeUploaded)

            //Upload CB contacts available
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // timeInMillis counts from the epoch whatever the zone, so this is Unix seconds; this
            // one value is both signed and sent as the Timestamp header.
            val timeStamp = cal.timeInMillis / 1000
            val hMac = NabTaskCreator.getHmac("/contacts", timeStamp)
            val requestBean = NabRequestBean("CBOCR")
            requestBean.contacts.addAll(dataToBeUploaded)
            val gsonBuilder = GsonBuilder()
            // Keeps characters such as <, > and & literal in contact text instead of writing them
            // as unicode escapes.
            gsonBuilder.disableHtmlEscaping()
            var gson = gsonBuilder.create()
            val jsonString = gson.toJson(requestBean, NabRequestBean::class.java)
            val postModel = JSONObject(jsonString)
            val timeStampString: String = java.lang.Long.toString(timeStamp)
            val responseListener = Response.Listener<JSONObject> { response ->
                if (response != null) {
                    // An empty list means nothing remained after this batch was taken and nothing
                    // was added since, so the chain stops here; otherwise the next batch follows.
                    if(parsedContacts.isEmpty()) {
                        showMessage(CBApplication.getInstance(), "Batch = ${++batch} Cards = ${dataToBeUploaded.size}  All SBC Contacts uploaded !")
                        CBLog.log(" NabUploadRequest SBC Upload Completed...")
                    }else{
                        showMessage(CBApplication.getInstance(), "Batch = ${++batch} Cards = ${dataToBeUploaded.size} SBC Contacts Uploaded..")
                        uploadCBContacts()
                    }
                }
            }
            val responseErrorListener = Response.ErrorListener { error ->

                synchronized(CBOCRTaskCreator) {
                    // Holding the same monitor as the synchronized methods stops this insert from
                    // interleaving with a batch being taken or the list being cleared.
                    parsedContacts.addAll(0, dataToBeUploaded)
                }
                CBLog.log("NabUploadRequest failure...")
            }
            // Volley sends the request asynchronously, so this method returns and releases its
            // lock before either listener runs.
            val nabUploadRequest = NabUploadRequest("https://nab.fenratix.com/contacts", hMac, timeStampString, postModel, responseListener, responseErrorListener)
            CBUtil.getRequestQueue().add(nabUploadRequest)
        }else{
            showMessage(CBApplication.getInstance(), "SBC List is empty")
        }

    }


        @Synchronized
    internal fun executeParsingCards() {

        val scanCardObjects = CBData.getInstance().nabContactsToBeDeleted

            // Clearing drops every contact still pending, including a failed batch that the error
            // listener put back.
            parsedContacts.clear()

            scanCardObjects?.forEach {
            }

    }

    /**
     * Returns true only when a hash is already stored for this contact id and equals its current
     * hash; otherwise it stores the new hash and returns false. With nothing stored, the first
     * call saves {id: hash} and returns false, and a second call with unchanged data returns true.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun isCardSame(contact:Contact):Boolean{

        val contactId = contact.deviceContactId.toLong()


        val cardHash= getCardHash(contact)

        var oldHashesString: String? = CBPreferences.getSBCRawHashesMap()

        if(oldHashesString==null || oldHashesString.isEmpty()) {
            var newHashesMap = HashMap<Long, String?>()
            newHashesMap.put(contactId,cardHash)

            val json: String = Gson().toJson(newHashesMap, HashMap::class.java)

            CBPreferences.setSBCRawHashesMap(json)
            return false
        }else {

            val gson = Gson()
            // The TypeToken keeps the Long key type, so keys that Gson wrote as JSON strings come
            // back as Long and containsKey(contactId) can match.
            val collectionType: Type = object : TypeToken<HashMap<Long, String>?>() {}.type
            val oldHashesMap = gson.fromJson<MutableMap<Long,String>>(oldHashesString, collectionType)
            if(oldHashesMap.containsKey(contactId)){
                if(cardHash==oldHashesMap.get(contactId))return true else{

                    oldHashesMap.put(contactId,cardHash)
                    val json: String = Gson().toJson(oldHashesMap, HashMap::class.java)

                    CBPreferences.setSBCRawHashesMap(json)

                }

            } else{

                oldHashesMap.put(contactId,cardHash)
                val json: String = Gson().toJson(oldHashesMap, HashMap::class.java)

                CBPreferences.setSBCRawHashesMap(json)
            }

            return false
        }


    }

    @Throws(NoSuchAlgorithmException::class)
    private fun getCardHash(contact: Contact): String {



        val rawData:StringBuilder = StringBuilder()

        rawData.append(contact.deviceContactId)
        rawData.append(contact.firstName)
        rawData.append(contact.lastName)
        rawData.append(contact.middleName)

         contact.jobs?.forEach {
            rawData.append(it.company)
            rawData.append(it.department)
            rawData.append(it.title)
        }

        contact.emails?.forEach {
            rawData.append(it.type)
            rawData.append(it.value)
        }

        contact.phones?.forEach {
            rawData.append(it.type)
            rawData.append(it.value)
        }

        contact.socialNetworks?.forEach {
            rawData.append(it.type)
            rawData.append(it.value)
        }

        contact.addresses?.forEach {
            rawData.append(it.street1)
            rawData.append(it.street2)
            rawData.append(it.postalCode)
            rawData.append(it.city)
            rawData.append(it.geographicArea)
            rawData.append(it.country)
            rawData.append(it.type)
        }

        // Lower-casing and stripping spaces make values that differ only in case or spacing hash
        // alike; the fixed append order above is part of the hash, so reordering it changes every
        // stored comparison.
        return rawData.toString().toLowerCase().replace(" ", "").md5()

    }

    interface SBCTaskListener {
        fun onSuccess()
    }


}
