/*
 * A Volley POST request with a JSON body that overrides getHeaders, so each call carries the HMAC
 * as Authorization, a JSON content type and the seconds timestamp that the HMAC was computed from.
 */
package com.fenratix.circleback.nabUpload

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectModifiedRequest
import org.json.JSONObject

class NabUploadRequest(url: String, private val hMac: String, private val timeStamp: String, postModel: JSONObject, listener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener?) : JsonObjectModifiedRequest(Request.Method.POST, url, postModel, listener, errorListener) {

    /**
     * A new map is built on each call, replacing whatever the base request would return rather
     * than adding to it.
     */
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = hMac
        headers["Content-Type"] = "application/json"
        headers["Timestamp"] = timeStamp
        return headers
    }

}
