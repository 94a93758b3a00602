/*
 * Sends a Gson request that carries the current session token under the "CB-API" scheme, for
 * refreshing that token. The error listener is passed without CBAccountManager's wrapper.
 * getHeaders reads CBAccountManager's login state and token on every call, so the latest stored
 * token is used.
 */
package com.fenratix.circleback.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.GsonModifiedRequest;
import com.fenratix.circleback.CBConfig;
import com.fenratix.circleback.core.CBAccountManager;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is to provide authentication information to a GsonModifiedRequest object.
 */
public class CBTokenRefreshRequest<T> extends GsonModifiedRequest {
    public CBTokenRefreshRequest(int method, String url,
                                 Class clazz,
                                 Response.Listener listener,
                                 Response.ErrorListener errorListener) {
        // The caller's error listener goes straight to the base class, without CBAccountManager's
        // wrapper.
        super(method, url, clazz, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        Map<String, String> headers = new HashMap<String, String>();
        // When not logged in, no token value follows the "CB-API " prefix. tokenBean is read only
        // after isLogin confirms a login.
        String tokenBeanValue = CBAccountManager.isLogin() ? CBAccountManager.tokenBean.value : "";
        headers.put("Authorization", "CB-API " + tokenBeanValue);
        headers.put("User-Agent", CBConfig.REQ_USER_AGENT);
        headers.put("Accept", "application/json");
        headers.put("Accept-Language", "en;q=1");

        return headers;
    }

}
