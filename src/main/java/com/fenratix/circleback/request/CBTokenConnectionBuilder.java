package com.fenratix.circleback.request;

import android.net.Uri;

import androidx.annotation.NonNull;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Opens AppAuth's connections (the Google token exchange) as AppAuth's default builder does,
 * except that when the system property cb.google.token.url is set (the backend replacement's
 * stand-in token endpoint) the request goes to that address instead, as CustomHurlStack does for
 * the backend hosts with cb.backend.url. Unset, nothing changes.
 */
public class CBTokenConnectionBuilder implements ConnectionBuilder {
    public static final String TOKEN_URL_PROPERTY = "cb.google.token.url";

    @NonNull
    @Override
    public HttpURLConnection openConnection(@NonNull Uri uri) throws IOException {
        String local = System.getProperty(TOKEN_URL_PROPERTY);
        if (local == null || local.isEmpty()) {
            return DefaultConnectionBuilder.INSTANCE.openConnection(uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(local).openConnection();
        connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(15));
        connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(10));
        connection.setInstanceFollowRedirects(false);
        return connection;
    }
}
