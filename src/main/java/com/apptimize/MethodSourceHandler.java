/*
 * Proxy handler that turns a call with arguments (event name, data map) into a method-call event
 * logged through dispatcher.eventLogger. It tags the data with this handler's methodSource,
 * working on a copy so the caller's map is left as it was.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class MethodSourceHandler extends InvocationHandlerBase {
    private static final String[] STRINGS = {decode(""), decode("")};

    final String methodSource;
    final ProxyDispatcher dispatcher;

    MethodSourceHandler(ProxyDispatcher dispatcher, String methodSource) {
        this.dispatcher = dispatcher;
        this.methodSource = methodSource;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] args) {
        // Expects args[0] to be a String and args[1] a Map or null; other types throw
        // ClassCastException, and fewer than two arguments throw ArrayIndexOutOfBoundsException.
        String eventName = (String) args[0];
        Map<String, Object> data = (Map<String, Object>) args[1];
        // A null map is replaced by a fresh empty one, so the tag can still be added.
        if (data == null) {
            data = new HashMap<String, Object>();
        }
        // If the data already has the checked key, it is sent unchanged; otherwise a copy with
        // methodSource added is sent.
        if (!data.containsKey(STRINGS[0])) {
            data = new HashMap<String, Object>(data);
            data.put(STRINGS[1], methodSource);
        }
        dispatcher.eventLogger.logEvent(eventName, EventPayload.METHOD_CALL, data);
    }

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The XOR key repeats every five characters and is picked by the character's position
            // modulo 5.
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
