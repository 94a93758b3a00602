package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose response body is parsed into an object of the given class. An empty body is
 * delivered as null; a body that does not parse becomes a ParseError. JSONObject as the class is
 * parsed with org.json rather than Gson.
 * <p>
 * When the listener is a class that declares onResponse for a type unrelated to clazz (several
 * callers pass the body's class, with a Response.Listener&lt;JSONObject&gt;), the response is parsed
 * into the listener's type instead, so delivery never fails with a ClassCastException.
 */
public class GsonRequest<T> extends Request<T> {
    private static final Gson GSON = new Gson();

    private final Class<?> mTargetClass;
    private final Response.Listener<T> mListener;

    public GsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        Class<?> listened = listenedType(listener);
        mTargetClass = (listened != null && clazz != null && !listened.isAssignableFrom(clazz))
                ? listened : clazz;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(parse(response), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonParseException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    /**
     * The body decoded with the Content-Type charset (UTF-8 when none is given) and parsed into the
     * target class; null for an empty body.
     */
    @SuppressWarnings("unchecked")
    protected T parse(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        if (response.data == null || response.data.length == 0) {
            return null;
        }
        String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
        if (json.trim().isEmpty()) {
            return null;
        }
        if (mTargetClass == JSONObject.class) {
            return (T) new JSONObject(json);
        }
        return (T) GSON.fromJson(json, mTargetClass);
    }

    /**
     * The parameter type of the listener class's own onResponse, or null when it only has the
     * erased one (lambdas, raw listeners).
     */
    private static Class<?> listenedType(Response.Listener<?> listener) {
        if (listener == null) {
            return null;
        }
        for (java.lang.reflect.Method method : listener.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if ("onResponse".equals(method.getName()) && params.length == 1 && !method.isBridge()
                    && params[0] != Object.class) {
                return params[0];
            }
        }
        return null;
    }
}
