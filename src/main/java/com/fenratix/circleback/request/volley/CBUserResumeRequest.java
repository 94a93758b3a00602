/*
 * Resumes a session using the stored token and parses the reply into CBLoginBean. Its headers
 * match the token refresh request: "CB-API" plus the token from CBAccountManager, read on each
 * getHeaders call. The error listener is passed unwrapped.
 */
package com.fenratix.circleback.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.GsonModifiedRequest;
import com.fenratix.circleback.CBConfig;
import com.fenratix.circleback.bean.CBLoginBean;
import com.fenratix.circleback.core.CBAccountManager;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is to provide authentication information to a GsonModifiedRequest object.
 */
public class CBUserResumeRequest extends GsonModifiedRequest {
    public CBUserResumeRequest(int method, String url,
                               Response.Listener<CBLoginBean> listener,
                               Response.ErrorListener errorListener) {
        // The response type is fixed to CBLoginBean, and the error listener is passed without
        // CBAccountManager's wrapper.
        super(method, url, CBLoginBean.class, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // tokenBean is dereferenced only after isLogin returns true. Otherwise nothing is appended
        // after the scheme word.
        String tokenBeanValue = CBAccountManager.isLogin() ? CBAccountManager.tokenBean.value : "";
        headers.put("Authorization", "CB-API " + tokenBeanValue);
        headers.put("User-Agent", CBConfig.REQ_USER_AGENT);
        headers.put("Accept", "application/json");
        headers.put("Accept-Language", "en;q=1");
        return headers;
    }

}
