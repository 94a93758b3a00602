/*
 * Sends a JSONObject as a multipart/form-data body with authenticated headers. The constructor
 * serializes jsonRequest into a single form part named "json" and stores the bytes. getBody and
 * getBodyContentType then return those bytes and the matching boundary type. getHeaders passes the
 * stored body length to CBAccountManager, so it depends on the constructor having built the body
 * first.
 */
package com.fenratix.circleback.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenratix.circleback.core.CBAccountManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class is to provide authentication information and multipart form data to a JsonObjectRequest
 * object.
 */
public class CBAuthorizedJsonObjRequestMultiPart extends JsonObjectRequest
{
    /**
     * The boundary is fixed once per instance, and contentType embeds the same value. This keeps
     * the header and the body delimiters in agreement.
     */
    private final String boundary = "apiclient.boundary." + System.currentTimeMillis();
    private final String contentType = "multipart/form-data; boundary=" + boundary;

    private byte[] multipartBody;


    public CBAuthorizedJsonObjRequestMultiPart(int method, String url, JSONObject jsonRequest,
                                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
    {
        super(method, url, jsonRequest, listener, CBAccountManager.getAuthenticatedErrorListener(errorListener));

        // The body is built once, in the constructor, so later calls to getBody return the same
        // bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try
        {
            this.buildMultiPart(dos, jsonRequest.toString(), "json");
            multipartBody = bos.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void buildMultiPart(DataOutputStream dataOutputStream, String value, String key)
    {
        try {
            // The layout is the opening delimiter, the part header, a blank line, the value, and
            // then the closing delimiter. The closing delimiter ends with "--" and has no CRLF
            // after it.
            dataOutputStream.writeBytes("--" + boundary + "\r\n");
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
            dataOutputStream.writeBytes("\r\n");
            dataOutputStream.writeBytes(value + "\r\n");
            dataOutputStream.writeBytes("--" + boundary + "--");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        // The length passed in is the byte count of the stored multipart body, so it matches what
        // getBody sends.
        return CBAccountManager.getAuthenticatedHeadersMultiPart(multipartBody.length);
    }

    @Override
    public byte[] getBody() {

        return multipartBody;

    }

    @Override
    public String getBodyContentType() {
        return contentType;
    }


}
