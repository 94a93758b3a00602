/*
 * Holds the upload block size constant and queues the authorized DELETE that removes one cloud
 * storage record by its id.
 */
package com.fenratix.circleback.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.fenratix.circleback.request.volley.CBAuthorizedStringRequest;
import com.fenratix.circleback.util.CBUtil;

public class CBBackupRequests {

    // Upload block size in bytes
    public static int uploadBlockSize = 256000;

    // Delete a cloudstorage record
    public static void deleteCloudStorage(String cloudStorageId, Response.Listener<String> listener,
                                          Response.ErrorListener errorListener) {

        // The id is appended to the path with no encoding, and the String reply goes straight to
        // the caller.
        CBAuthorizedStringRequest request = new CBAuthorizedStringRequest(Request.Method.DELETE,
                "https://mobilebackend-api.example/cloudstorage/" + cloudStorageId, listener, errorListener);
        CBUtil.getRequestQueue().add(request);
    }
}
