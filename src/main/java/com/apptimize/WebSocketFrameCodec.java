/*
 * Encodes and decodes WebSocket frames for one connection. readFrames drives a five-state parser
 * that reads the two header bytes, an optional extended length, an optional mask key and then the
 * payload. handlePayload passes each finished frame to the connection's listener: it joins
 * continuation frames in messageBuffer until FIN, answers pings with pongs and reports close
 * frames. Outgoing text, binary and close frames come from wrapFrame, always with FIN set and with
 * a random mask while maskOutgoing holds. Once encodeClose has run, every encode call returns
 * null, and checked exceptions anywhere are rethrown unchecked through sneakyThrow.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class WebSocketFrameCodec {
    /**
     * The six opcodes accepted on input are continuation, text, binary, close, ping and pong. Only
     * the three in dataOpcodes may arrive without FIN.
     */
    private static final List<Integer> validOpcodes;
    private static final List<Integer> dataOpcodes;
    /**
     * Holds error texts and, at indices 3 and 4, the charset names used to turn text into bytes
     * and back.
     */
    private static final String[] messages;

    static {
        messages = new String[10];

        messages[0] = decode("");

        messages[1] = decode("");

        messages[2] = decode("");

        messages[3] = decode("");

        messages[4] = decode("");

        messages[5] = decode("");

        messages[6] = decode("");

        messages[7] = decode("");

        messages[8] = decode("");

        messages[9] = decode("");
        validOpcodes = Arrays.asList(0x0, 0x1, 0x2, 0x8, 0x9, 0xA);
        dataOpcodes = Arrays.asList(0x0, 0x1, 0x2);
    }

    private WebSocketConnection connection;
    /**
     * Nothing here reassigns this field, so every outgoing frame gets the mask bit and a 4-byte
     * key.
     */
    private boolean maskOutgoing = true;
    // 0: first header byte, 1: second header byte, 2: extended length, 3: mask key, 4: payload
    private int state;
    private boolean fin;
    private boolean maskIncoming;
    private int opcode;
    /**
     * Set to 2 for a 126 length marker and to 8 for 127.
     */
    private int lengthFieldSize;
    /**
     * Capped at Integer.MAX_VALUE by unsignedInt when it comes from an extended field.
     */
    private int payloadLength;
    /**
     * An empty key means the frame is unmasked, and applyMask then leaves the payload as it is.
     */
    private byte maskKey[] = new byte[0];
    private byte[] payload = new byte[0];
    private boolean closed = false;
    /**
     * A value of 0 means no fragmented message is in progress. It becomes 1 or 2 when a text or
     * binary frame arrives without FIN, and resetBuffer sets it back to 0.
     */
    private int messageOpcode;
    private ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();

    public WebSocketFrameCodec(WebSocketConnection connection) {
        this.connection = connection;
    }

    // Strings are stored XOR-obfuscated with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static byte[] applyMask(byte buffer[], byte[] mask, int offset) {
        // An empty mask returns the buffer untouched.
        if (mask.length == 0) {
            return buffer;
        }

        // Works in place, and the mask index counts from offset. With offset 6, byte 10 is XORed
        // with mask[0] and byte 11 with mask[1].
        for (int i = 0; i < buffer.length - offset; i++) {
            buffer[offset + i] = (byte) (buffer[offset + i] ^ mask[i % 4]);
        }

        return buffer;
    }

    public void readFrames(FrameInputReader reader) {
        try {
            while (true) {
                // This check runs before every step. End of input reports a close with code 0 and
                // ends the loop, while the parser state stays in the fields for a later call.
                if (reader.available() == -1) {
                    connection.getListener().onClose(0,
                            messages[9]);
                    return;
                }

                switch (state) {
                    case 0:
                        readFirstByte(reader.readByte());
                        break;
                    case 1:
                        readSecondByte(reader.readByte());
                        break;
                    case 2:
                        readLengthField(reader.readBytes(lengthFieldSize));
                        break;
                    case 3:
                        maskKey = reader.readBytes(4);
                        state = 4;
                        break;
                    case 4:
                        payload = reader.readBytes(payloadLength);
                        // The frame is dispatched before state returns to 0, so handlePayload
                        // still sees this frame's opcode, fin and mask.
                        handlePayload();
                        state = 0;
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void readFirstByte(byte b) {
        try {
            // Any reserved bit rejects the frame, because no extension is supported here.
            boolean rsv1 = (b & 0x40) == 0x40;
            boolean rsv2 = (b & 0x20) == 0x20;
            boolean rsv3 = (b & 0x10) == 0x10;
            if (rsv1 || rsv2 || rsv3) {
                throw new WebSocketProtocolException(messages[6]);
            }

            // For example, 0x81 gives fin true and opcode 1 (text), while 0x09 is a ping without
            // FIN and is rejected below.
            fin = (b & 0x80) == 0x80;
            opcode = b & 0xf;
            // The key and payload of the previous frame are cleared, so an unmasked frame is never
            // XORed with a stale key.
            maskKey = new byte[0];
            payload = new byte[0];

            if (!validOpcodes.contains(opcode)) {
                throw new WebSocketProtocolException(messages[7]);
            }

            if (!dataOpcodes.contains(opcode) && !fin) {
                throw new WebSocketProtocolException(messages[8]);
            }

            state = 1;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void readSecondByte(byte b) {
        maskIncoming = (b & 0x80) == 0x80;
        // For example, 0x85 means masked with 5 payload bytes, so the parser moves to state 3. A
        // value of 126 or 127 means the real length follows in 2 or 8 bytes.
        payloadLength = b & 0x7f;

        if (payloadLength < 0 || payloadLength > 125) {
            lengthFieldSize = payloadLength == 126 ? 2 : 8;
            state = 2;
        } else {
            state = maskIncoming ? 3 : 4;
        }
    }

    private void readLengthField(byte[] lengthField) {
        // Reads the field big-endian, so bytes 0x01 0x2C give 300.
        payloadLength = unsignedInt(lengthField);
        state = maskIncoming ? 3 : 4;
    }

    public byte[] encodeBinary(byte[] buffer) {
        // The code -1 means no status code bytes are written.
        return encodeFrame(buffer, 0x2, -1);
    }

    public byte[] encodeText(String text) {
        return wrapFrame(text, 0x1, -1);
    }

    // After a close frame the codec encodes nothing more
    public byte[] encodeClose(int code) {
        // The close frame is built before the flag is set, and it carries a 2-byte status code
        // when code > 0.
        byte[] frame = encodeFrame(new byte[0], 0x8, code);
        closed = true;
        return frame;
    }

    private byte[] encodeFrame(byte[] buffer, int opcode, int code) {
        return wrapFrame(buffer, opcode, code);
    }

    /**
     * Returns null once closed.
     */
    private byte[] wrapFrame(Object data, int opcode, int code) {
        if (closed) {
            return null;
        }

        byte[] buffer = (data instanceof String) ? stringToBytes((String) data) : (byte[]) data;
        int payloadOffset = 0;
        int lengthFieldLength = 0;

        // A positive close code takes 2 payload bytes ahead of the data.
        int dataLength = code > 0 ? 2 : 0;
        int contentLength = buffer.length + dataLength;

        // lengthFieldLength counts the two header bytes plus the extended length: 2, 4 or 10. For
        // 5 masked bytes, payloadOffset is 6 and the frame holds 11 bytes, with frame[1] = 0x85.
        if (contentLength <= 0x7d) {
            lengthFieldLength = 2;
        } else if (contentLength <= 0xffff) {
            lengthFieldLength = 4;
        } else {
            lengthFieldLength = 10;
        }

        payloadOffset = lengthFieldLength + (maskOutgoing ? 4 : 0);
        int mask = maskOutgoing ? 0x80 : 0;
        byte[] frame = new byte[contentLength + payloadOffset];

        frame[0] = (byte) (0x80 | opcode);
        if (contentLength <= 125) {
            frame[1] = (byte) (mask | contentLength);
        } else if (contentLength <= 0xffff) {
            frame[1] = (byte) (mask | 126);
            // For 300 bytes, frame[1] is 0xFE, frame[2] is 1 and frame[3] is 44, because 300 = 256
            // + 44.
            frame[2] = (byte) (Math.floor(contentLength / 256));
            frame[3] = (byte) (contentLength & 0xff);
        } else {
            frame[1] = (byte) (mask | 127);
            // Because contentLength is an int, the quotients for 2^32 and above are below 1, so
            // frame[2] to frame[5] are always 0.
            frame[2] = (byte) ((int) (Math.floor(contentLength / Math.pow(2, 56))) & 0xff);
            frame[3] = (byte) ((int) (Math.floor(contentLength / Math.pow(2, 48))) & 0xff);
            frame[4] = (byte) ((int) (Math.floor(contentLength / Math.pow(2, 40))) & 0xff);
            frame[5] = (byte) ((int) (Math.floor(contentLength / Math.pow(2, 32))) & 0xff);
            frame[6] = (byte) ((int) (Math.floor(contentLength / Math.pow(2, 24))) & 0xff);
            frame[7] = (byte) ((int) (Math.floor(contentLength / Math.pow(2, 16))) & 0xff);
            frame[8] = (byte) ((int) (Math.floor(contentLength / Math.pow(2, 8))) & 0xff);
            frame[9] = (byte) (contentLength & 0xff);
        }

        if (code > 0) {
            // The code is written big-endian, so 1000 becomes 0x03 0xE8.
            frame[payloadOffset] = (byte) ((int) (Math.floor(code / 256)) & 0xff);
            frame[payloadOffset + 1] = (byte) (code & 0xff);
        }

        System.arraycopy(buffer, 0, frame, payloadOffset + dataLength, buffer.length);

        if (maskOutgoing) {
            byte[] maskBytes = {
                    (byte) (int) Math.floor(Math.random() * 256),
                    (byte) (int) Math.floor(Math.random() * 256),
                    (byte) (int) Math.floor(Math.random() * 256),
                    (byte) (int) Math.floor(Math.random() * 256)
            };
            // The key sits straight after the length bytes. Masking then starts at payloadOffset,
            // which covers the status code as well as the data.
            System.arraycopy(maskBytes, 0, frame, lengthFieldLength, maskBytes.length);
            applyMask(frame, maskBytes, payloadOffset);
        }

        return frame;
    }

    private void handlePayload() {
        try {
            // The payload is unmasked in place, and an empty maskKey leaves it as it is.
            byte[] unmasked = applyMask(payload, maskKey, 0);
            switch (opcode) {
                case 0x0:
                    // A continuation frame with no fragmented message in progress is a protocol
                    // error.
                    if (messageOpcode == 0) {
                        throw new WebSocketProtocolException(messages[2]);
                    } else {
                        messageBuffer.write(unmasked);
                        if (fin) {
                            byte[] buffer = messageBuffer.toByteArray();
                            // The joined message is delivered by the opcode of its first frame.
                            // resetBuffer then clears the buffer for the next message.
                            if (messageOpcode == 0x1) {
                                connection.getListener().onTextMessage(bytesToString(buffer));
                            } else {
                                connection.getListener().onBinaryMessage(buffer);
                            }
                            resetBuffer();
                        }
                    }
                    break;
                case 0x1:
                    if (fin) {
                        connection.getListener().onTextMessage(bytesToString(unmasked));
                    } else {
                        messageOpcode = 0x1;
                        messageBuffer.write(unmasked);
                    }
                    break;
                case 0x2:
                    if (fin) {
                        connection.getListener().onBinaryMessage(unmasked);
                    } else {
                        messageOpcode = 0x2;
                        messageBuffer.write(unmasked);
                    }
                    break;
                case 0x8:
                    // The first two bytes are the big-endian code, so 0x03 0xE8 gives 1000. With
                    // fewer than two bytes the code is 0, and the reason is null unless bytes
                    // follow the code.
                    int closeCode = unmasked.length >= 2 ?
                            256 * (unmasked[0] & 0xff) + (unmasked[1] & 0xff) : 0;
                    String reason = unmasked.length > 2 ?
                            bytesToString(copyFrom(unmasked, 2)) : null;
                    connection.getListener().onClose(closeCode, reason);
                    break;
                case 0x9:
                    // A control payload may hold at most 125 bytes. A valid ping is echoed back
                    // with the same payload as a pong.
                    if (unmasked.length > 125) {
                        throw new WebSocketProtocolException(messages[1]);
                    }
                    connection.send(encodeFrame(unmasked, 0xA, -1));
                    break;
                case 0xA:
                    // pong, do nothing
                    break;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void resetBuffer() {
        messageOpcode = 0;
        messageBuffer.reset();
    }

    private String bytesToString(byte[] bytes) {
        try {
            return new String(bytes, messages[4]);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] stringToBytes(String string) {
        try {
            return string.getBytes(messages[3]);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private int unsignedInt(byte[] bytes) {
        try {
            // Rejects any value above Integer.MAX_VALUE, which only an 8-byte field can hold, and
            // appends the value to the message.
            long value = readUnsigned(bytes, 0, bytes.length);
            if (value < 0 || value > Integer.MAX_VALUE) {
                throw new WebSocketProtocolException(messages[5] + value);
            }
            return (int) value;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    private static byte[] copyRange(byte[] original, int start, int end) {
        // The result holds end - start bytes. Any part past the end of original stays zero.
        if (start > end) throw new IllegalArgumentException();
        int originalLength = original.length;
        if (start < 0 || start > originalLength) throw new ArrayIndexOutOfBoundsException();
        int resultLength = end - start;
        int copyLength = Math.min(resultLength, originalLength - start);
        byte[] result = new byte[resultLength];
        System.arraycopy(original, start, result, 0, copyLength);
        return result;
    }

    private byte[] copyFrom(byte[] original, int from) {
        return copyRange(original, from, original.length);
    }

    private static long readUnsigned(byte[] bytes, int offset, int length) {
        // The result is big-endian: for bytes 0x01 0x2C, 1 is shifted by 8 and 44 added, giving
        // 300.
        if (bytes.length < length) throw new IllegalArgumentException(messages[0]);
        long result = 0;
        for (int i = 0; i < length; i++) {
            result += ((long) (bytes[i + offset] & 0xff)) << (((length - 1 - i) * 8));
        }
        return result;
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked after erasure, so it never fails and the original throwable
        // propagates. The return type lets callers write throw sneakyThrow(t) so the compiler sees
        // the branch end.
        throw (T) thrown;
    }
}
