/*
 * Builds a Gson-based Volley request whose Authorization header is an HMAC-SHA256 signature,
 * computed again on each getHeaders call. Errors go through CBAccountManager's wrapped listener.
 * The signed text has three lines joined by newlines: a fixed path, the hex SHA-256 of the literal
 * body "{}", and the current time in whole seconds. The same timestamp is also sent as its own
 * header, so the receiver can rebuild the exact text. bin2hex keeps the middle line at a fixed
 * width.
 */
package com.fenratix.circleback.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.GsonRequest;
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

/**
 * This class is to provide an HMAC authentication information to a GsonRequest object.
 */
public class CBAuthorizedGsonRequestHMAC<T> extends GsonRequest {
    public CBAuthorizedGsonRequestHMAC(int method, String url,
                                       Class clazz,
                                       Response.Listener listener,
                                       Response.ErrorListener errorListener) {
        super(method, url, clazz, listener, CBAccountManager.getAuthenticatedErrorListener(errorListener));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        String hmacSignature = "";

        // Integer division turns milliseconds into whole seconds, for example 12345678 ms becomes
        // "12345". The same string goes into both the signature and the Timestamp header.
        String timestamp = (String.valueOf(CBUtil.getCurrentUTCMilli() / 1000));

        try
        {
            // The signed path is a constant here and does not follow the url passed to the
            // constructor.
            String url = "/settings/oauth";
            StringBuilder signatureString = new StringBuilder();
            signatureString.append(url).append("\n");
            signatureString.append(bin2hex(MessageDigest.getInstance("SHA-256").digest("{}".getBytes()))).append("\n");
            signatureString.append(timestamp);

            Charset asciiCs = StandardCharsets.US_ASCII;

            String secret_key = "HMAC_SECRET_PLACEHOLDER";
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key_spec = new SecretKeySpec(asciiCs.encode(secret_key).array(), "HmacSHA256");
            sha256_HMAC.init(secret_key_spec);

            byte[] digest = sha256_HMAC.doFinal(asciiCs.encode(signatureString.toString()).array());
            // Each byte is widened to 0..255 and offset by 0x100, so toString always gives three
            // hex digits, and the leading '1' is dropped. For example, byte 0x0A gives "10a" and
            // then "0a", keeping exactly two digits per byte.
            for(byte b : digest)
                hmacSignature += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
        }
        catch(NoSuchAlgorithmException | InvalidKeyException e)
        {
            e.printStackTrace();
        }

        // The map is built fresh on every call, so each send carries a new timestamp and
        // signature.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "HMACSHA256 " + hmacSignature);
        headers.put("User-Agent", CBConfig.REQ_USER_AGENT);
        headers.put("Accept", "application/json");
        headers.put("Accept-Language", "en;q=1");
        headers.put("Timestamp", timestamp);

        return headers;
    }

    private String bin2hex(byte[] data)
    {
        // The builder produces a format with zero padding to two hex digits per input byte, for
        // example "%064x" for a 32-byte digest. BigInteger drops leading zero bytes, so without
        // padding a digest that starts with 0x00 would print fewer than 64 characters. Signum 1
        // keeps the value non-negative.
        String format = String.format("%%0%dx", data.length * 2);
        return String.format(format, new BigInteger(1, data));
    }
}
