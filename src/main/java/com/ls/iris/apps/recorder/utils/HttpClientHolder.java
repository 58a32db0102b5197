/*
 * Holds one process-wide AndroidHttpClient, created lazily on first use.
 */
package com.ls.iris.apps.recorder.utils;

import android.net.http.AndroidHttpClient;
import android.os.Looper;

public final class HttpClientHolder {

    private static HttpClientHolder instance;

    public static HttpClientHolder getInstance() {
        if (instance == null) {
            // The first call must come from the main thread or it throws; once the instance
            // exists, later calls from any thread return it.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                instance = new HttpClientHolder();
            } else {
                throw new RuntimeException("Should be called first time from Application.onCreate() which runs in UI thread");
            }
        }
        return instance;
    }

    private final AndroidHttpClient httpClient;

    private HttpClientHolder() {
        // The user agent comes from the http.agent system property.
        httpClient = AndroidHttpClient.newInstance(System.getProperty("http.agent"));
    }

    public AndroidHttpClient getHttpClient() {
        return httpClient;
    }

}
