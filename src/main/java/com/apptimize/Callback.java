package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Told how a request of the ApiClient ended: exactly one of these is called.
 */
interface Callback<T> {
    // 200: the parsed body.
    void onResponse(T response, HttpURLConnection connection);

    // 304: what the caller holds is current.
    void onNotModified();

    // Any other status, a bad URL or an I/O error; the connection may be null.
    void onFailure(HttpURLConnection connection);

    // The SDK is offline: nothing was sent.
    void onUnavailable();
}
