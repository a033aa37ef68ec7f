package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface ConnectionFactory {
    /**
     *
     * @param uri The URI to connect to
     * @param messageListener Listener handed to the connection
     * @param headers Header name/value pairs to send
     *
     * @return WebSocketConnection
     */
    WebSocketConnection connect(URI uri, MessageListener messageListener, List<Pair<String, String>> headers);
}
