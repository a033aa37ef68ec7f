/*
 * A timer task that logs the shared idle counter and the enabled flag on every run, whatever their
 * values. Only when Config.diagnosticLogging and DiagnosticLogger.enabled are both true does it
 * increment DiagnosticLogger.idleTicks, and it flushes DiagnosticLogger when the counter reaches
 * exactly 2. The counter is static state on DiagnosticLogger, so anything else that changes it
 * moves the flush point.
 */
package com.apptimize;

import android.util.Log;

import java.util.TimerTask;

final class ReportTimerTask extends TimerTask {
    private static final String[] strings = decode(new String[] {"", "", ""});

    // Each stored string is masked character by character with a repeating five-value key.
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 94;
                        break;
                    case 1:
                        mask = 13;
                        break;
                    case 2:
                        mask = 56;
                        break;
                    case 3:
                        mask = 42;
                        break;
                    default:
                        mask = 60;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    @Override
    public void run() {
        Log.i(DiagnosticLogger.TAG, strings[2] + DiagnosticLogger.idleTicks + strings[1] + DiagnosticLogger.enabled);
        if (Config.diagnosticLogging && DiagnosticLogger.enabled) {
            DiagnosticLogger.idleTicks++;
            // Starting from 0, the second qualifying run reaches 2 and flushes; later runs give 3,
            // 4 and so on, and do not flush again unless the counter is set back below 2.
            if (DiagnosticLogger.idleTicks == 2) {
                DiagnosticLogger.flush();
                DiagnosticLogger.idleTicks = 2L;
                Log.i(DiagnosticLogger.TAG, strings[0] + DiagnosticLogger.idleTicks);
            }
        }
    }
}
