package com.apptimize;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The byte source that WebSocketFrameCodec reads frames from. The codec asks available() before
 * each step, an empty payload's included, so available() does not wait; a byte read at the end of
 * the stream is 0 and marks the end, which available() reports at the codec's next step.
 */
public class FrameInputReader {
    private final InputStream in;
    private boolean ended;

    public FrameInputReader(InputStream in) {
        this.in = in;
    }

    // The bytes ready, without waiting: -1 once the stream has ended
    public int available() throws IOException {
        return ended ? -1 : in.available();
    }

    public byte readByte() throws IOException {
        int b = in.read();
        ended = b == -1;
        return (byte) (ended ? 0 : b);
    }

    public byte[] readBytes(int count) throws IOException {
        byte[] bytes = new byte[count];
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }
}
