/*
 * Uploads an image as a multipart request and turns the reply into a CBContactImageBean.
 * getHeaders supplies CBAccountManager's authenticated map. parseNetworkResponse decodes the body
 * with Gson, and deliverResponse hands the bean to the stored listener.
 */
package com.fenratix.circleback.request.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.MultiPartRequest;
import com.fenratix.circleback.bean.CBContactImageBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * This class is to provide authentication information to a MultiPartRequest object.
 */
public class CBImageUploadRequest extends MultiPartRequest<CBContactImageBean> {

    private final Response.Listener<CBContactImageBean> mListener;

    public CBImageUploadRequest(int method, String url, Response.Listener<CBContactImageBean> listener,
                                Response.ErrorListener errorListener)
    {
        // Unlike the other authorized requests, the error listener is passed as given, without
        // CBAccountManager's wrapper.
        super(method, url, listener, errorListener);

        // The listener is kept here because deliverResponse calls it directly.
        mListener = listener;

    }

    @Override
    public Map<String, String> getHeaders() {
        return CBAccountManager.getAuthenticatedHeaders();
    }


    @Override
    protected void deliverResponse(CBContactImageBean response) {
        // deliver the parsed bean to the listener
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    protected Response<CBContactImageBean> parseNetworkResponse(NetworkResponse response) {
        try {
            // deserialize the data from the response
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            CBContactImageBean imgBean = new Gson().fromJson(json, CBContactImageBean.class);

            return Response.success(imgBean, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // Both an unsupported charset and malformed JSON become a Volley ParseError for the
            // error listener, instead of an exception leaving the request.
            return Response.error(new ParseError(e));
        }

    }

}
