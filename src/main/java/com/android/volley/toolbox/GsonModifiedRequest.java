package com.android.volley.toolbox;

import com.android.volley.Response;

/**
 * A GsonRequest for the credential calls (login, user check, resume, token refresh): its response
 * is never cached, since the same URL answers differently for different credentials. As with
 * GsonRequest, an empty body is delivered as null, which those callers read as "not logged in".
 */
public class GsonModifiedRequest<T> extends GsonRequest<T> {
    public GsonModifiedRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, clazz, listener, errorListener);
        setShouldCache(false);
    }
}
