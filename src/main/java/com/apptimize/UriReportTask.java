/*
 * Builds a JSON message with two fixed keys, one holding a fixed value and the other the URI's
 * string form, and sends it through monitor.sendMessage. A JSONException while filling the object
 * is logged as a warning under ActivityMonitor.TAG, and the message is then not sent.
 */
package com.apptimize;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

class UriReportTask extends ApptimizeTask {
    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode("")};

    final ActivityMonitor monitor;
    final URI uri;

    UriReportTask(ActivityMonitor monitor, URI uri) {
        this.monitor = monitor;
        this.uri = uri;
    }

    @Override
    public void run() {
        try {
            // A new object is built on each run, so every report carries only this URI.
            JSONObject message = new JSONObject();
            message.put(STRINGS[0], STRINGS[2]);
            message.put(STRINGS[1], uri.toString());
            monitor.sendMessage(message);
        } catch (JSONException e) {
            DebugLogger.logWarning(ActivityMonitor.TAG, STRINGS[3], e);
        }
    }

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The XOR key repeats every five characters and is picked by position modulo 5.
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
