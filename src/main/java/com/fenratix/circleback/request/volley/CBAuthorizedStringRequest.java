/*
 * Attaches the signed-in account's credentials to a plain-text Volley request. The constructor
 * wraps the caller's error listener through CBAccountManager, and getHeaders returns
 * CBAccountManager's authenticated map in place of the base headers.
 */
package com.fenratix.circleback.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.fenratix.circleback.core.CBAccountManager;

import java.util.Map;

/**
 * This class is to provide authentication information to a StringRequest object.
 */
public class CBAuthorizedStringRequest extends StringRequest {
    public CBAuthorizedStringRequest(int method, String url, Response.Listener<String> listener,
                                     Response.ErrorListener errorListener) {
        super(method, url, listener, CBAccountManager.getAuthenticatedErrorListener(errorListener));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The map comes entirely from CBAccountManager; no header is added or removed here.
        Map<String, String> headers = CBAccountManager.getAuthenticatedHeaders();

        return headers;
    }
}
