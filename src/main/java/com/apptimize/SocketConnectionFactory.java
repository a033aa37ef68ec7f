/*
 * Opens a web-socket connection for a URI, a listener and headers, and returns null instead of
 * throwing when the opening fails.
 */
package com.apptimize;

import android.util.Pair;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * Opens the link as a WebSocketConnection; gives null when it cannot be opened.
 */
public class SocketConnectionFactory implements ConnectionFactory {
    private static final String TAG = SocketConnectionFactory.class.getSimpleName();

    @Override
    public WebSocketConnection connect(URI uri, MessageListener messageListener, List<Pair<String, String>> headers) {
        try {
            // The constructor opens the link, so an IOException raised there means no connection
            // exists.
            return new WebSocketConnection(uri, messageListener, headers);
        } catch (IOException e) {
            // Only IOException is caught; other exceptions still reach the caller.
            DebugLogger.logFailure(TAG, "Cannot connect to " + uri, e);
            return null;
        }
    }
}
