/*
 * Background thread that, when the process has a main looper, wakes up to three times at
 * intervalMillis and each time logs a thread dump from ThreadDumper, in pieces, under
 * WatchdogTimer.tag. requestStop sets a flag that is checked before and after each sleep, so a
 * stop takes effect at the next check without interrupting the sleep; an interrupt ends the loop
 * through the catch instead. Start and end messages are logged locally around the loop.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

class RetryPollThread extends Thread {
    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode("")};

    final WatchdogTimer watchdog;

    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final int intervalMillis;
    /**
     * Null when Looper.getMainLooper() returns null; run then returns at once and logs nothing.
     */
    private final Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;

    RetryPollThread(WatchdogTimer watchdog, int intervalMillis) {
        this.watchdog = watchdog;
        this.intervalMillis = intervalMillis;
    }

    public void requestStop() {
        stopped.set(true);
    }

    @Override
    public void run() {
        if (mainHandler == null) {
            // Nothing to poll without a main looper
            return;
        }

        DebugLogger.logDebugLocal(WatchdogTimer.tag, STRINGS[2]);

        try {
            // The count caps the dumps at three; for example, with intervalMillis 1000 the thread
            // lives about three seconds unless it is stopped.
            for (int count = 0; !stopped.get() && count < 3; count++) {
                Thread.sleep(intervalMillis);
                // Checking again after the sleep keeps a stop requested during the sleep from
                // producing one more dump.
                if (stopped.get()) {
                    break;
                }
                DebugLogger.logDebugTagged(WatchdogTimer.tag, intervalMillis + STRINGS[3]);

                ThreadDump n =
                        ThreadDumper.dump(new DumpFilter(this), WatchdogTimer.knownNames);
                for (String text : (n.summary + "" + n.details)
                        .split("")) {
                    DebugLogger.logDebugTagged(WatchdogTimer.tag, text);
                }
            }
        } catch (InterruptedException ex) {
            // An interrupt skips the remaining dumps but still falls through to the closing log
            // line.
            DebugLogger.logDebugLocal(WatchdogTimer.tag, STRINGS[1]);
        }

        DebugLogger.logDebugLocal(WatchdogTimer.tag, STRINGS[0]);
    }

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The XOR key repeats every five characters and is chosen by position modulo 5.
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
