/*
 * Attaches the signed-in account's credentials to a Gson-based Volley request. The constructor
 * sends the caller's error listener through CBAccountManager before handing it to the base class,
 * and getHeaders takes its whole header map from CBAccountManager instead of the base class.
 */
package com.fenratix.circleback.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.GsonRequest;
import com.fenratix.circleback.core.CBAccountManager;

import java.util.Map;

/**
 * This class is to provide authentication information to a GsonRequest object.
 */
public class CBAuthorizedGsonRequest<T> extends GsonRequest {
    public CBAuthorizedGsonRequest(int method, String url,
                                   Class clazz,
                                   Response.Listener listener,
                                   Response.ErrorListener errorListener) {
        // The base class gets only the wrapped listener, so every error reaches the caller through
        // CBAccountManager's wrapper.
        super(method, url, clazz, listener, CBAccountManager.getAuthenticatedErrorListener(errorListener));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = CBAccountManager.getAuthenticatedHeaders();
        return headers;
    }

}
