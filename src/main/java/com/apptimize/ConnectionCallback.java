/*
 * Splits each request outcome two ways. The listener gets every outcome unchanged. Only a
 * successful response also leaves its connection in the reference that is shared with the caller.
 * Not-modified, failure and unavailable outcomes leave that reference as it was.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the connection that a response arrived on, for requestConnection to return, and
 * passes the outcome on to the listener.
 */
class ConnectionCallback implements Callback<byte[]> {
    final ApiClient client;
    final AtomicReference<HttpURLConnection> connection;
    final ConnectionListener listener;

    ConnectionCallback(ApiClient client, AtomicReference<HttpURLConnection> connection, ConnectionListener listener) {
        this.client = client;
        this.connection = connection;
        this.listener = listener;
    }

    @Override
    public void onResponse(byte[] response, HttpURLConnection connection) {
        // The connection is stored before the listener runs, so code reached from the listener
        // already finds this connection in the shared reference.
        this.connection.set(connection);
        listener.onResponse(response, connection);
    }

    @Override
    public void onNotModified() {
        listener.onNotModified();
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        listener.onFailure(connection);
    }

    @Override
    public void onUnavailable() {
        listener.onUnavailable();
    }
}
