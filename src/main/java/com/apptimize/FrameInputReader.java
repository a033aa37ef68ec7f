package com.apptimize;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * The byte source that WebSocketFrameCodec reads frames from.
 */
public class FrameInputReader {
    private final PushbackInputStream in;

    public FrameInputReader(InputStream in) {
        this.in = new PushbackInputStream(in);
    }

    // Waits for the next byte: -1 once the stream has ended, else the bytes ready
    public int available() throws IOException {
        int b = in.read();
        if (b == -1) {
            return -1;
        }
        in.unread(b);
        return in.available();
    }

    public byte readByte() throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException();
        }
        return (byte) b;
    }

    public byte[] readBytes(int count) throws IOException {
        byte[] bytes = new byte[count];
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }
}
