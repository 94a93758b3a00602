package com.fenratix.circleback.request.volley;

import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.toolbox.GsonModifiedRequest;
import com.fenratix.circleback.bean.UserCheckBean;

/**
 * This class is to check a user by e-mail through a GsonModifiedRequest object.
 */
public class CBUserCheckRequest extends GsonModifiedRequest {
    public CBUserCheckRequest(String email, Response.Listener<UserCheckBean> listener,
                              Response.ErrorListener errorListener) {
        // Uri.encode percent-escapes the email so "+" and "@" survive the query string. For
        // example, "a+b@c" becomes "a%2Bb%40c".
        super(Method.GET, "https://api.backend.example/user/check?email=" + Uri.encode(email),
                UserCheckBean.class, listener, errorListener);
    }
}
