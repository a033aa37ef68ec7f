package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LiveLinkTest {
    // Records what the link hands its listener, in order.
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final MessageListener recorder = new MessageListener() {
        public void onOpen() { heard.add("open"); }
        public void onTextMessage(String text) { heard.add("text " + text); }
        public void onBinaryMessage(byte[] data) { heard.add("binary " + new String(data, StandardCharsets.UTF_8)); }
        public void onClose(int code, String reason) { heard.add("close " + code + " " + reason); }
    };
    private EditorServerStub editor;
    private WebSocketConnection connection;

    @Before
    public void connect() throws Exception {
        editor = new EditorServerStub();
        connection = new WebSocketConnection(URI.create(editor.url() + "live?v=1"), recorder,
                Arrays.asList(Pair.create("App-Key", "key-1"), Pair.create("Device-Id", "device-1")));
        assertEquals("open", next());
    }

    @After
    public void close() throws Exception {
        connection.close();
        editor.close();
    }

    private String next() throws InterruptedException {
        return heard.poll(5, TimeUnit.SECONDS);
    }

    // A frame as a server sends it: the first byte, an optional mask key and a short payload.
    static byte[] frame(int first, byte[] mask, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(first);
        out.write((mask == null ? 0 : 0x80) | payload.length);
        if (mask != null) {
            out.write(mask, 0, 4);
        }
        for (int i = 0; i < payload.length; i++) {
            out.write(payload[i] ^ (mask == null ? 0 : mask[i % 4]));
        }
        return out.toByteArray();
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // Runs a fresh codec of the connection over the frames up to their end; gives what it handed on.
    private List<String> decode(byte[]... frames) throws Exception {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            in.write(f);
        }
        new WebSocketFrameCodec(connection).readFrames(new FrameInputReader(new ByteArrayInputStream(in.toByteArray())));
        List<String> result = new ArrayList<>();
        heard.drainTo(result);
        return result;
    }

    @Test
    public void theLinkUpgradesWithTheHeadersSendsAndReceives() throws Exception {
        String request = editor.nextRequest(5000);
        assertTrue(request, request.startsWith("GET /live?v=1 HTTP/1.1\r\n"));
        assertTrue(request.contains("\r\nUpgrade: websocket\r\n"));
        assertTrue(request.contains("\r\nApp-Key: key-1\r\nDevice-Id: device-1\r\n"));

        // A binary frame reaches the editor, unmasked there.
        connection.send(new WebSocketFrameCodec(connection).encodeBinary(bytes("up")));
        EditorServerStub.Frame frame = editor.nextFrame(5000);
        assertEquals(0x2, frame.opcode);
        assertArrayEquals(bytes("up"), frame.payload);
        editor.send(frame(0x82, null, bytes("down")));
        assertEquals("binary down", next());

        // Hidden charset: text is encoded with the charset "", so no text frame can leave...
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> connection.sendText("{}"));
        assertTrue(thrown.getCause() instanceof UnsupportedEncodingException);
        // ...and none can be read: the link fails, says goodbye with a normal close and ends.
        editor.send(frame(0x81, null, bytes("{}")));
        assertTrue(next().startsWith("close 1006 java.lang.RuntimeException: java.io.UnsupportedEncodingException"));
        frame = editor.nextFrame(5000);
        assertEquals(0x8, frame.opcode);
        assertArrayEquals(new byte[]{0x03, (byte) 0xe8}, frame.payload);
        assertEquals(-1, editor.nextFrame(5000).opcode);
    }

    @Test
    public void theCodecReadsMaskedUnmaskedAndFragmentedFrames() throws Exception {
        byte[] mask = {0x11, 0x22, 0x33, 0x44};
        assertEquals(Arrays.asList("binary plain", "binary masked", "binary one+two", "close 0 "),
                decode(frame(0x82, null, bytes("plain")), frame(0x82, mask, bytes("masked")),
                        frame(0x02, null, bytes("one")), frame(0x80, mask, bytes("+two"))));

        // Its own encoding (masked, with a 16-bit length) reads back.
        byte[] large = new byte[300];
        Arrays.fill(large, (byte) 'a');
        byte[] encoded = new WebSocketFrameCodec(connection).encodeBinary(large);
        assertEquals(0x80 | 126, encoded[1] & 0xff);
        assertEquals("binary " + new String(large, StandardCharsets.UTF_8), decode(encoded).get(0));

        // Hidden charset: a fragmented text message fails where it is decoded.
        assertThrows(UnsupportedEncodingException.class, () -> {
            try {
                decode(frame(0x01, null, bytes("{")), frame(0x80, null, bytes("}")));
            } catch (RuntimeException e) {
                throw e.getCause();
            }
        });
    }

    @Test
    public void aPingIsAnsweredWithPongAndACloseCarriesItsCode() throws Exception {
        assertEquals(Arrays.asList("close 1000 null", "close 0 "),
                decode(frame(0x89, null, bytes("hi")), frame(0x88, null, new byte[]{0x03, (byte) 0xe8})));
        EditorServerStub.Frame pong = editor.nextFrame(5000);
        assertEquals(0xA, pong.opcode);
        assertArrayEquals(bytes("hi"), pong.payload);

        // Hidden charset: a close reason is decoded with the charset "" and fails.
        RuntimeException thrown = assertThrows(RuntimeException.class,
                () -> decode(frame(0x88, null, new byte[]{0x03, (byte) 0xe8, 'b', 'y', 'e'})));
        assertTrue(thrown.getCause() instanceof UnsupportedEncodingException);

        // After its close frame, the codec encodes nothing more.
        WebSocketFrameCodec codec = new WebSocketFrameCodec(connection);
        byte[] close = codec.encodeClose(1001);
        assertEquals(0x88, close[0] & 0xff);
        assertEquals(0x82, close[1] & 0xff);
        assertEquals(1001, ((close[6] ^ close[2]) & 0xff) * 256 + ((close[7] ^ close[3]) & 0xff));
        assertNull(codec.encodeBinary(bytes("late")));
    }

    @Test
    public void theCodecRefusesFramesThatBreakTheProtocol() {
        byte[] hugeLength = {(byte) 0x82, 127, 0, 0, 0, 1, 0, 0, 0, 5, 'a', 'b', 'c', 'd', 'e'};
        byte[][] refused = {
                frame(0x83, null, new byte[0]),             // an opcode that does not exist
                frame(0xC2, null, new byte[0]),             // a reserved bit
                frame(0x09, null, new byte[0]),             // a fragmented control frame
                frame(0x80, null, bytes("orphan")),         // a continuation with no start
                hugeLength,                                 // 2^32 + 5 bytes: past what an int holds
        };
        for (byte[] frame : refused) {
            assertThrows(WebSocketProtocolException.class, () -> decode(frame));
        }
    }
}
