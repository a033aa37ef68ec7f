package com.apptimize;

import android.util.Pair;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

/**
 * Carries SessionManager's live-editor link: it connects to the editor's address (the settings'
 * editor address, then the session id) through the ConnectionFactory, with the app key and
 * device id as headers, writes the queued messages while the link is up, reconnects on reset
 * and closes on run.
 */
class Dispatcher {
    private static final String TAG = Dispatcher.class.getSimpleName();
    private final String sessionId;
    private final ConnectionFactory connectionFactory;
    private final ConnectionHandler handler;
    private final SdkContext context;
    private final CircularBuffer<JSONObject> queue = new CircularBuffer<>(100);
    private WebSocketConnection connection;

    Dispatcher(String sessionId, ConnectionFactory connectionFactory, ConnectionHandler handler, SdkContext context) {
        this.sessionId = sessionId;
        this.connectionFactory = connectionFactory;
        this.handler = handler;
        this.context = context;
    }

    String getSessionId() {
        return sessionId;
    }

    synchronized boolean isRunning() {
        return connection != null;
    }

    synchronized void enqueue(JSONObject message) {
        queue.add(message);
        if (connection != null) {
            write();
        }
    }

    // Connects when the link is down, then writes the queue.
    synchronized void flush() {
        if (connection == null) {
            SessionManager sessionManager = handler.sessionManager;
            connection = connectionFactory.connect(URI.create(context.settings.editorUrl + sessionId), handler,
                    Arrays.asList(Pair.create("App-Key", sessionManager.apiKey), Pair.create("Device-Id", sessionManager.deviceId)));
        }
        if (connection != null) {
            write();
        }
    }

    synchronized void reset() {
        run();
        flush();
    }

    // Closes the link; what is queued waits for the next one.
    public synchronized void run() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    private void write() {
        for (JSONObject message : queue.drain()) {
            try {
                connection.sendText(message.toString());
            } catch (IOException e) {
                DebugLogger.logFailure(TAG, "The link dropped a message", e);
                run();
                return;
            } catch (RuntimeException e) {
                DebugLogger.logFailure(TAG, "A message could not be encoded", e);
            }
        }
    }
}
