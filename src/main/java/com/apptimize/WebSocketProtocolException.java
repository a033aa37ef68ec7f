package com.apptimize;

import java.io.IOException;

/**
 * A peer broke the web-socket protocol: a refused upgrade or a frame that may not be.
 */
public class WebSocketProtocolException extends IOException {
    public WebSocketProtocolException(String message) {
        super(message);
    }
}
