package com.android.volley;

import android.text.TextUtils;

import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.fenratix.circleback.util.CBLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicStatusLine;

/**
 * The app's HTTP stack. It works as HurlStack does, except that:
 * <ul>
 * <li>a body is sent with DELETE too (HurlStack sends none), as DELETE /contacts/delete needs;</li>
 * <li>each request and response is logged through CBLog;</li>
 * <li>when the system property cb.backend.url is set (for example http://127.0.0.1:8080), URLs on
 * the app's backend hosts are sent to that base address instead, keeping path and query; the NAB
 * host's paths go under /nab there, since its POST /contacts would clash with the main backend's.
 * Unset, nothing changes.</li>
 * </ul>
 */
public class CustomHurlStack extends HurlStack {
    public static final String BACKEND_URL_PROPERTY = "cb.backend.url";

    /**
     * The hosts of the app's own backend services that requests go through this stack, each with
     * the path prefix it lives under at the cb.backend.url address.
     */
    private static final Map<String, String> BACKEND_HOSTS = new HashMap<>();

    static {
        BACKEND_HOSTS.put("mobilebackend-api.example", "");
        BACKEND_HOSTS.put("api.backend.example", "");
        BACKEND_HOSTS.put("nab.fenratix.com", "/nab");
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        Map<String, String> headers = new HashMap<>(additionalHeaders);
        headers.putAll(request.getHeaders());
        int method = request.getMethod();
        byte[] body = null;
        if (method == Request.Method.POST || method == Request.Method.PUT
                || method == Request.Method.PATCH || method == Request.Method.DELETE) {
            body = request.getBody();
        }

        HttpURLConnection connection = createConnection(new URL(backendUrl(request.getUrl())));
        try {
            connection.setConnectTimeout(request.getTimeoutMs());
            connection.setReadTimeout(request.getTimeoutMs());
            connection.setUseCaches(false);
            connection.setDoInput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setRequestMethod(CBLog.codeToMethod(method));

            logRequest(request);
            long start = System.currentTimeMillis();
            if (body != null) {
                connection.setDoOutput(true);
                if (connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }

            int statusCode = connection.getResponseCode();
            if (statusCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            List<Header> responseHeaders = new ArrayList<>();
            Map<String, String> headerMap = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        responseHeaders.add(new Header(field.getKey(), value));
                    }
                    headerMap.put(field.getKey(), TextUtils.join(", ", field.getValue()));
                }
            }
            boolean hasBody = method != Request.Method.HEAD && (statusCode < 100 || statusCode >= 200)
                    && statusCode != HttpURLConnection.HTTP_NO_CONTENT
                    && statusCode != HttpURLConnection.HTTP_NOT_MODIFIED;
            byte[] data = hasBody ? readBody(connection) : new byte[0];
            logResponse(System.currentTimeMillis() - start, request, data, headerMap,
                    statusCode, connection.getResponseMessage());

            return hasBody ? new HttpResponse(statusCode, responseHeaders, data)
                    : new HttpResponse(statusCode, responseHeaders);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The URL with scheme, host and port replaced by the cb.backend.url base (and the host's path
     * prefix) when its host is a backend host and the property is set; otherwise the URL unchanged.
     */
    private static String backendUrl(String url) {
        String base = System.getProperty(BACKEND_URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            return url;
        }
        try {
            URL parsed = new URL(url);
            String prefix = BACKEND_HOSTS.get(parsed.getHost().toLowerCase(Locale.ROOT));
            if (prefix == null) {
                return url;
            }
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            return base + prefix + parsed.getFile() + (parsed.getRef() == null ? "" : "#" + parsed.getRef());
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /** The whole body; error statuses (4xx, 5xx) come from the error stream. */
    private static byte[] readBody(HttpURLConnection connection) throws IOException {
        InputStream in;
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            in = connection.getErrorStream();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return bytes.toByteArray();
    }

    // Logging must never fail a request.

    private static void logRequest(Request<?> request) {
        try {
            CBLog.logRequest(request);
        } catch (RuntimeException | LinkageError e) {
            VolleyLog.e(e, "Could not log request");
        }
    }

    private static void logResponse(long lifetime, Request<?> request, byte[] data,
                                    Map<String, String> headers, int statusCode, String reason) {
        try {
            CBLog.logResponse(lifetime, request, data, headers,
                    new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), statusCode, reason), statusCode);
        } catch (RuntimeException | LinkageError e) {
            VolleyLog.e(e, "Could not log response");
        }
    }
}
