/*
 * Opens a plain or TLS socket, sends the upgrade request, and throws unless the answer's status is
 * 101. After that a daemon thread calls the listener's onOpen and hands the stream to the codec
 * for the frames. Sends are serialized by the object's lock. close sets a flag first, so the
 * reader's failure when the socket drops is ignored rather than reported as a link failure.
 */
package com.apptimize;

import android.util.Base64;
import android.util.Pair;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * The SDK's own web-socket client: it opens a socket, asks for the upgrade with the given
 * headers, and then a reader thread feeds the frames to WebSocketFrameCodec, which hands the
 * messages to the listener.
 */
public class WebSocketConnection {
    private static final String TAG = WebSocketConnection.class.getSimpleName();
    private final MessageListener listener;
    private final Socket socket;
    private final OutputStream out;
    private final WebSocketFrameCodec codec = new WebSocketFrameCodec(this);
    /**
     * Written by close on any thread and read by the reader thread, hence volatile.
     */
    private volatile boolean closed;

    public WebSocketConnection(URI uri, MessageListener listener, List<Pair<String, String>> headers) throws IOException {
        this.listener = listener;
        boolean secure = "wss".equals(uri.getScheme());
        int port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
        socket = secure ? SSLSocketFactory.getDefault().createSocket(uri.getHost(), port) : new Socket(uri.getHost(), port);
        try {
            out = socket.getOutputStream();
            upgrade(uri, port, headers);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        // The reader starts only after a successful handshake; as a daemon it does not keep the
        // process alive.
        Thread reader = new Thread(this::read, TAG);
        reader.setDaemon(true);
        reader.start();
    }

    private void upgrade(URI uri, int port, List<Pair<String, String>> headers) throws IOException {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        // An empty path becomes "/", and the raw query, if any, follows it unchanged.
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        StringBuilder request = new StringBuilder("GET " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                + " HTTP/1.1\r\nHost: " + uri.getHost() + ":" + port + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: " + Base64.encodeToString(key, Base64.NO_WRAP) + "\r\nSec-WebSocket-Version: 13\r\n");
        for (Pair<String, String> header : headers) {
            request.append(header.first).append(": ").append(header.second).append("\r\n");
        }
        out.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.flush();

        // The answer's head ends at a blank line; the frames follow it
        InputStream in = socket.getInputStream();
        StringBuilder head = new StringBuilder();
        // Reading one byte at a time consumes nothing past the blank line, so the first frame
        // stays in the stream for the codec.
        while (head.indexOf("\r\n\r\n") < 0) {
            int b = in.read();
            if (b == -1) {
                throw new EOFException();
            }
            head.append((char) b);
        }
        // Any status but 101 throws with just the status line as the message.
        if (!head.toString().startsWith("HTTP/1.1 101")) {
            throw new WebSocketProtocolException(head.substring(0, head.indexOf("\r\n")));
        }
    }

    private void read() {
        try {
            listener.onOpen();
            codec.readFrames(new FrameInputReader(socket.getInputStream()));
        } catch (Throwable t) {
            // After close the socket's failure is expected, so the thread just ends.
            if (closed) {
                return;
            }
            DebugLogger.logFailure(TAG, "The web-socket link failed", t);
            close();
            // The listener gets close code 1006 and the failure's text.
            listener.onClose(1006, String.valueOf(t));
        }
    }

    public MessageListener getListener() {
        return listener;
    }

    /**
     * Synchronized so that frames sent from several threads never interleave on the stream.
     */
    public synchronized void send(byte[] frame) throws IOException {
        // the codec gives no frame once it has encoded a close
        if (frame != null) {
            out.write(frame);
            out.flush();
        }
    }

    public void sendText(String text) throws IOException {
        send(codec.encodeText(text));
    }

    // Says goodbye with a normal close frame, then drops the socket
    public void close() {
        // Set before the socket closes, so that the reader's resulting failure is silent.
        closed = true;
        try {
            send(codec.encodeClose(1000));
        } catch (IOException e) {
            DebugLogger.logDebug(TAG, "No close frame sent", e);
        }
        try {
            // The socket is closed even when no close frame could be sent.
            socket.close();
        } catch (IOException e) {
            DebugLogger.logDebug(TAG, "The socket did not close", e);
        }
    }
}
