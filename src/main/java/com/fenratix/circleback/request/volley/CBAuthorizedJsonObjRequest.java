/*
 * Sends a JSONObject request with the headers and error wrapping supplied by CBAccountManager. It
 * also accepts responses that have no body. parseNetworkResponse handles the empty case itself and
 * passes every other response to JsonObjectRequest's normal parsing.
 */
package com.fenratix.circleback.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenratix.circleback.core.CBAccountManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * This class is to provide authentication information to a JsonObjectRequest object.
 */
public class CBAuthorizedJsonObjRequest extends JsonObjectRequest {
    public CBAuthorizedJsonObjRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, CBAccountManager.getAuthenticatedErrorListener(errorListener));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = CBAccountManager.getAuthenticatedHeaders();
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // A missing or zero-length body becomes a successful null JSONObject, with cache headers
        // still parsed, instead of an empty string reaching the JSON parser. Listeners must
        // therefore accept null.
        if(response.data == null || response.data.length == 0){
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
        return super.parseNetworkResponse(response);
    }

}
