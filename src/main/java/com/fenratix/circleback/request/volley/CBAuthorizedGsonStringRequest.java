/*
 * Attaches the signed-in account's credentials to a Gson request that also carries a prepared JSON
 * string body. The constructor passes the caller's error listener through CBAccountManager, and
 * getHeaders takes its whole map from CBAccountManager, so no default base headers are kept.
 */
package com.fenratix.circleback.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.GsonStringRequest;
import com.fenratix.circleback.core.CBAccountManager;

import java.util.Map;

/**
 * This class is to provide authentication information to a GsonStringRequest object.
 */
public class CBAuthorizedGsonStringRequest<T> extends GsonStringRequest {
    public CBAuthorizedGsonStringRequest(int method, String url,
                                         Class clazz,
                                         String jsonString,
                                         Response.Listener listener,
                                         Response.ErrorListener errorListener) {
        // jsonString goes straight to the base class unchanged; only the error listener is
        // replaced with CBAccountManager's wrapper.
        super(method, url, clazz, jsonString, listener, CBAccountManager.getAuthenticatedErrorListener(errorListener));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = CBAccountManager.getAuthenticatedHeaders();
        return headers;
    }

}
