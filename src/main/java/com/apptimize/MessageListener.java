package com.apptimize;

/**
 * Hears what happens on a web-socket link: its opening, the messages that arrive and its end.
 */
public interface MessageListener {
    void onOpen();

    void onTextMessage(String text);

    void onBinaryMessage(byte[] data);

    void onClose(int code, String reason);
}
