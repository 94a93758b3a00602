package com.android.volley.toolbox;

import com.android.volley.Response;

import java.nio.charset.StandardCharsets;

/**
 * A GsonRequest that sends a JSON string as its body, as application/json in UTF-8. The body goes
 * out with any method, DELETE included (see CustomHurlStack).
 */
public class GsonStringRequest<T> extends GsonRequest<T> {
    private final String mJson;

    public GsonStringRequest(int method, String url, Class<T> clazz, String json,
                             Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, listener, errorListener);
        mJson = json;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return mJson == null ? null : mJson.getBytes(StandardCharsets.UTF_8);
    }
}
