/*
 * Sends a JSONObject request signed with HMAC-SHA256 and treats an empty response body as a null
 * success. getHeaders rebuilds the signature on every call from three lines: a fixed path, the hex
 * SHA-256 of the literal body "{}", and the current time in seconds. The same timestamp also goes
 * in its own header. Errors pass through CBAccountManager's wrapped listener, and
 * parseNetworkResponse handles empty bodies before falling back to the base JSON parsing.
 */
package com.fenratix.circleback.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenratix.circleback.CBConfig;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.util.CBUtil;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * This class is to provide an HMAC authentication information to a JsonObjectRequest object.
 */
public class CBAuthorizedJsonObjRequestHMAC extends JsonObjectRequest {
    public CBAuthorizedJsonObjRequestHMAC(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, CBAccountManager.getAuthenticatedErrorListener(errorListener));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        String hmacSignature = "";

        // Whole seconds from integer division, for example 12345678 ms gives "12345". The same
        // string is signed and sent as the Timestamp header, so both must come from this single
        // value.
        String timestamp = (String.valueOf(CBUtil.getCurrentUTCMilli() / 1000));

        try
        {
            // The signed path is a constant and is independent of the url given to the
            // constructor.
            String url = "/users/sso/oauth";
            StringBuilder signatureString = new StringBuilder();
            signatureString.append(url).append("\n");
            // The body hash is always taken over the two bytes of "{}", not over the jsonRequest
            // actually sent.
            signatureString.append(bin2hex(MessageDigest.getInstance("SHA-256").digest("{}".getBytes()))).append("\n");
            signatureString.append(timestamp);

            Charset asciiCs = StandardCharsets.US_ASCII;

            String secret_key = "HMAC_SECRET_PLACEHOLDER";
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key_spec = new SecretKeySpec(asciiCs.encode(secret_key).array(), "HmacSHA256");
            sha256_HMAC.init(secret_key_spec);

            byte[] digest = sha256_HMAC.doFinal(asciiCs.encode(signatureString.toString()).array());
            // Hex encoding per byte: (b & 0xff) + 0x100 always has three hex digits, and
            // substring(1) keeps the last two. For example, 0x05 gives "105" and then "05".
            for(byte b : digest)
                hmacSignature += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
        }
        catch(NoSuchAlgorithmException | InvalidKeyException e)
        {
            e.printStackTrace();
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "HMACSHA256 " + hmacSignature);
        headers.put("User-Agent", CBConfig.REQ_USER_AGENT);
        headers.put("Accept", "application/json");
        headers.put("Accept-Language", "en;q=1");
        headers.put("Timestamp", timestamp);

        return headers;
    }

    /**
     * Left-pads the unsigned big-endian value to two hex digits per byte. For example, 32 bytes
     * give the format "%064x", so a leading zero byte is not lost.
     */
    private String bin2hex(byte[] data)
    {
        String format = String.format("%%0%dx", data.length * 2);
        return String.format(format, new BigInteger(1, data));
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // An empty or absent body yields a successful null JSONObject, with cache headers still
        // parsed, instead of a JSON parse error.
        if(response.data == null || response.data.length == 0){
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
        return super.parseNetworkResponse(response);
    }

}
