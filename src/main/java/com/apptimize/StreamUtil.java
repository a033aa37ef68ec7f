package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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

    // Makes the call's arguments fit to go out in a message: maps and collections as copies
    // that serialize.
    static void prepareForSerialization(Object[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Map) {
                args[i] = new HashMap<>((Map<?, ?>) args[i]);
            } else if (args[i] instanceof Collection) {
                args[i] = new ArrayList<>((Collection<?>) args[i]);
            }
        }
    }
}
