package com.android.volley.toolbox;

import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A multipart/form-data request: each file added with addFile is sent as one part holding the
 * file's bytes. Subclasses parse the response. The body is built once, on the first getBody call;
 * a file that cannot be read then fails the request.
 */
public abstract class MultiPartRequest<T> extends Request<T> {
    private final String mBoundary = "volley-" + UUID.randomUUID();
    private final Map<String, String> mFiles = new LinkedHashMap<>();
    private final Response.Listener<T> mListener;
    private byte[] mBody;

    public MultiPartRequest(int method, String url, Response.Listener<T> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * Adds the file at path as the part called name; its file name and a content type guessed from
     * it go in the part's headers.
     */
    public void addFile(String name, String path) {
        mFiles.put(name, path);
        mBody = null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() {
        if (mBody == null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                for (Map.Entry<String, String> entry : mFiles.entrySet()) {
                    File file = new File(entry.getValue());
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    writeText(bos, "--" + mBoundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + file.getName() + "\"\r\n"
                            + "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n"
                            + "\r\n");
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            bos.write(buffer, 0, n);
                        }
                    }
                    writeText(bos, "\r\n");
                }
                writeText(bos, "--" + mBoundary + "--\r\n");
            } catch (IOException e) {
                throw new IllegalStateException("Cannot build the multipart body", e);
            }
            mBody = bos.toByteArray();
        }
        return mBody;
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    private static void writeText(ByteArrayOutputStream bos, String text) throws IOException {
        bos.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
