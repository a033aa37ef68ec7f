package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Stream helpers.
 */
final class StreamUtil {
    private StreamUtil() {
    }

    // Reads the stream to its end.
    static byte[] toByteArray(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    // A hash of the map's entries that does not depend on their order.
    static long hash(Map<String, Object> map) {
        return map.hashCode();
    }
}
