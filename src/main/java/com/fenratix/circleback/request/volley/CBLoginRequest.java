/*
 * Logs in with HTTP Basic credentials and parses the reply into CBLoginBean. The constructor fixes
 * a GET login URL that carries client details as query parameters and stores the email and
 * password. getHeaders builds the Authorization header from those values on each call, together
 * with the standard client headers.
 */
package com.fenratix.circleback.request.volley;

import android.os.Build;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.GsonModifiedRequest;
import com.fenratix.circleback.CBConfig;
import com.fenratix.circleback.bean.CBLoginBean;
import com.fenratix.circleback.util.CBUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is to provide basic authentication information to a GsonModifiedRequest object.
 */
public class CBLoginRequest extends GsonModifiedRequest {
    private final String email;
    private final String password;

	public CBLoginRequest(String email, String password,
                          Response.Listener<CBLoginBean> listener, Response.ErrorListener errorListener) {
		// CBConfig.REQ_OS_NAME is appended as it is, with no "&" or parameter name added here. The
		// OS version comes from the running device's Build.VERSION.RELEASE.
		super(Method.GET, "https://api.backend.example/user/login"
                + "?applicationName=ExampleApp"
                + "&applicationVersion=" + CBUtil.getVersion()
                + CBConfig.REQ_OS_NAME
                + "&osVersion=" + Build.VERSION.RELEASE,
                CBLoginBean.class, listener, errorListener);
        this.email = email;
        this.password = password;
	}

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        Map<String, String> headers = new HashMap<String, String>();
        // "email:password" is Base64-encoded with NO_WRAP, so no line break ends up inside the
        // header value. getBytes uses the platform default charset.
        headers.put("Authorization", "Basic " + Base64.encodeToString((email + ":" + password).getBytes(), Base64.NO_WRAP));
        headers.put("User-Agent", CBConfig.REQ_USER_AGENT);
        headers.put("Accept", "application/json");
        headers.put("Accept-Language", "en;q=1");

        return headers;
    }
}
