package com.fenratix.circleback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.fenratix.circleback.bean.CBContactImageBean;
import com.fenratix.circleback.bean.CBTokenBean;
import com.fenratix.circleback.bean.UserCheckBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.nabUpload.NabTaskCreator;
import com.fenratix.circleback.request.CBAccountRequests;
import com.fenratix.circleback.request.CBContactsRequests;
import com.fenratix.circleback.util.CBPreferences;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The project's Volley bases (CustomHurlStack, GsonRequest, GsonStringRequest,
 * JsonObjectModifiedRequest, MultiPartRequest) as the app's request code uses them, against a
 * recording HTTP server that cb.backend.url points at.
 */
@RunWith(RobolectricTestRunner.class)
public class VolleyRequestsTest {

    /** One request as the server received it. */
    static final class Received {
        String method;
        String uri;
        Map<String, List<String>> headers;
        byte[] body;

        String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private HttpServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    /** Reply body per request path; a path not listed gets an empty 200. */
    private final Map<String, String> replies = Collections.synchronizedMap(new HashMap<>());

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            Received r = new Received();
            r.method = exchange.getRequestMethod();
            r.uri = exchange.getRequestURI().toString();
            r.headers = exchange.getRequestHeaders();
            r.body = readAll(exchange.getRequestBody());
            received.add(r);
            String reply = replies.getOrDefault(exchange.getRequestURI().getPath(), "");
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        System.setProperty("cb.backend.url", "http://127.0.0.1:" + server.getAddress().getPort());
        TestApp.reset();
        CBTokenBean token = new CBTokenBean();
        token.value = "tok-1";
        CBAccountManager.loginSuccess(token, "jane@example.com", "secret1");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("cb.backend.url");
    }

    @Test
    public void offlineDeletesGoOutAsDeleteWithBodyAndEmptyReplyClearsQueue() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        CBData.getInstance().deleteContact("c-1");
        CBData.getInstance().deleteContact("c-2");
        CBData.getInstance().deleteContact("c-1");
        assertEquals(List.of("c-1", "c-2"), CBDataManager.INSTANCE.getDeletedIds());

        shadowOf(cm).setActiveNetworkInfo(online);
        CBCrudManager.INSTANCE.syncContactsToServer();
        TestApp.waitFor("queue sent and cleared", () -> CBDataManager.INSTANCE.getDeletedIds().isEmpty());

        Received r = received.get(0);
        assertEquals("DELETE", r.method);
        assertEquals("/contacts/delete", r.uri);
        assertEquals("CB-API tok-1", r.header("Authorization"));
        assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith("application/json"));
        assertEquals("[\"c-1\",\"c-2\"]", new JSONObject(r.text()).getJSONArray("contactIds").toString());
    }

    @Test
    public void gsonRequestParsesTheReplyOrReportsParseError() {
        replies.put("/user/check", "{\"userExist\":true,\"isMigrated\":true}");
        UserCheckBean[] bean = new UserCheckBean[1];
        CBAccountRequests.userMigrationCheck("a+b@c.com", response -> bean[0] = response, error -> { });
        TestApp.waitFor("user check", () -> bean[0] != null);
        assertTrue(bean[0].userExist && bean[0].isMigrated);
        Received r = received.get(0);
        assertEquals("GET", r.method);
        assertEquals("/user/check?email=a%2Bb%40c.com", r.uri);

        replies.put("/user/check", "not json");
        VolleyError[] error = new VolleyError[1];
        CBAccountRequests.userMigrationCheck("x@c.com", response -> { }, e -> error[0] = e);
        TestApp.waitFor("parse error", () -> error[0] != null);
        assertTrue(error[0] instanceof ParseError);
    }

    @Test
    public void multipartUploadCarriesTheFile() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "contact-7");
        Files.write(image.toPath(), "JPEGDATA".getBytes(StandardCharsets.US_ASCII));
        replies.put("/contacts/contact-7/photo", "{\"contactId\":\"contact-7\",\"accessUrl\":\"http://img/7\"}");
        CBContactImageBean[] bean = new CBContactImageBean[1];
        CBContactsRequests.uploadImage(image, "BusinessCard", response -> bean[0] = response, error -> { });
        TestApp.waitFor("upload", () -> bean[0] != null);

        assertEquals("http://img/7", bean[0].accessUrl);
        Received r = received.get(0);
        assertEquals("POST", r.method);
        assertEquals("/contacts/contact-7/photo?imageType=BusinessCard", r.uri);
        assertEquals("CB-API tok-1", r.header("Authorization"));
        String type = r.header("Content-Type");
        assertTrue(type, type.startsWith("multipart/form-data; boundary="));
        String boundary = type.substring(type.indexOf('=') + 1);
        String body = r.text();
        assertTrue(body, body.startsWith("--" + boundary + "\r\n"));
        assertTrue(body, body.contains("name=\"file\"; filename=\"contact-7\"\r\n"));
        assertTrue(body, body.contains("\r\n\r\nJPEGDATA\r\n--" + boundary + "--"));
    }

    @Test
    public void nabRequestGoesUnderNabWithItsJsonBodyAndHeaders() throws Exception {
        replies.put("/nab/users", "{\"userId\":\"nab-9\"}");
        // A device has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        NabTaskCreator.INSTANCE.fetchUserId();
        TestApp.waitFor("NAB user id", () -> "nab-9".equals(CBPreferences.getNewNabUserId()));

        Received r = received.get(0);
        assertEquals("POST", r.method);
        assertEquals("/nab/users", r.uri);
        assertTrue(r.header("Authorization"), r.header("Authorization").startsWith("HMACSHA256 "));
        assertEquals(NabTaskCreator.INSTANCE.getHmac("/users", Long.parseLong(r.header("Timestamp"))),
                r.header("Authorization"));
        assertEquals("application/json", r.header("Content-Type"));
        assertEquals("CircleBack", new JSONObject(r.text()).getString("appName"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
