/*
 * Sends a JSONObject request with only the client identification headers and no Authorization
 * header. The error listener is passed unwrapped.
 */
package com.fenratix.circleback.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenratix.circleback.CBConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class is to provide default headers without authentication information to a JsonObjectRequest object.
 */
public class CBUnauthorizedJsonObjRequest extends JsonObjectRequest {
    public CBUnauthorizedJsonObjRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map replaces the base headers, so only these three headers are sent.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", CBConfig.REQ_USER_AGENT);
        headers.put("Accept", "application/json");
        headers.put("Accept-Language", "en;q=1");
        return headers;
    }
}
