/*
 * Runs as a task that reads one named attribute from Apptimize.core and writes it into an
 * AtomicReference supplied by the caller, which reads the result once run has finished. When the
 * API guard refuses the call, or core is null, the reference is never set and keeps whatever it
 * held before. A warning is logged whenever core is null or flowState is non-zero.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Looks up an attribute value and stores it in the shared return reference
class AttributeValueFetcher extends Counter {

    final AttributeResultTask task;
    final AtomicReference returnValue;

    AttributeValueFetcher(final AttributeResultTask task, final AtomicReference returnValue) {
        this.task = task;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // When logWithLevel returns true, run leaves before the lookup and before the warning, so
        // neither the reference nor the log changes.
        if (Apptimize.apiGuard != null && Apptimize.apiGuard.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, strings[0])) {
            return;
        }
        if (Apptimize.core != null) {
            final Object ret = Apptimize.core.getAttributeValue(this.task.attributeName);
            this.returnValue.set(ret);
            // A successful lookup skips the warning only when flowState is zero; otherwise the
            // warning below is logged even though the value was already stored.
            if (Apptimize.flowState == 0) {
                return;
            }
        }
        // Reached when core is null, or after a lookup made while flowState is non-zero.
        DebugLogger.logWarningTagged(Apptimize.logTag, strings[1]);
    }

    /**
     * Holds two entries: index 0 is passed to the guard and index 1 is the warning text; both are
     * filled once by the static block below.
     */
    private static final String[] strings;

    // Decodes the XOR-encoded string constants
    static {
        String[] encodedStrings = { "", "" };
        String[] rawStrings = new String[encodedStrings.length];
        for (int idx = 0; idx < encodedStrings.length; idx++) {
            char[] stringChars = encodedStrings[idx].toCharArray();
            int length = stringChars.length;
            int i = 0;
            // Each character is XORed with one of five key values chosen by its position modulo 5,
            // so position 7 uses the third key, 64; each finished string is interned.
            while (length > i) {
                char currentChar = stringChars[i];
                int xorByte;
                switch (i % 5) {
                    case 0:
                        xorByte = 115;
                        break;
                    case 1:
                        xorByte = 9;
                        break;
                    case 2:
                        xorByte = 64;
                        break;
                    case 3:
                        xorByte = 56;
                        break;
                    default:
                        xorByte = 2;
                        break;
                }
                stringChars[i] = (char) (currentChar ^ xorByte);
                i++;
            }
            rawStrings[idx] = new String(stringChars).intern();
        }
        strings = rawStrings;
    }
}
