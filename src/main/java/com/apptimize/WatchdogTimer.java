/*
 * Runs a watchdog thread while a scheduled task executes. The task-listener hooks start a
 * RetryPollThread, built with 20000, on task start and stop it on task end. The current thread is
 * held in an AtomicReference, so only one is installed at a time and each one is stopped at most
 * once.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

class WatchdogTimer implements TraceLogger.TaskListener {

    private static final String[] strings = decode(new String[] {"", "", "", "", ""});

    static final String tag = WatchdogTimer.class.getSimpleName();
    static final Set<String> knownNames = new NameSet();

    private AtomicReference<RetryPollThread> watchdogThread = new AtomicReference<>(null);

    public WatchdogTimer() {
        DebugLogger.logDebugLocal(tag, strings[1]);
    }

    public void start() {
        startWatchdog();
    }

    public void stop() {
        cancelWatchdog();
    }

    // As the scheduler's task listener: watches each scheduled task while it runs.
    @Override
    public void onTaskStart(Runnable task) {
        start();
    }

    @Override
    public void onTaskEnd() {
        stop();
    }

    private void startWatchdog() {
        // A watchdog that is already held is only logged; the compareAndSet below then fails, so
        // the new thread is never started and the existing one keeps running.
        if (watchdogThread.get() != null) {
            DebugLogger.logError(tag, strings[2]);
        }

        RetryPollThread thread = new RetryPollThread(this, 20000);
        // Installs the thread only if the slot is empty, so two racing starts launch at most one
        // thread.
        if (watchdogThread.compareAndSet(null /* expected */, thread)) {
            DebugLogger.logDebugLocal(tag, strings[4]);
            thread.setName(strings[3]);
            thread.start();
        }
    }

    private void cancelWatchdog() {
        // getAndSet clears the slot atomically, so racing stops see the thread only once and a
        // later start can install a new one at once.
        RetryPollThread prevThread = watchdogThread.getAndSet(null);
        if (prevThread != null) {
            DebugLogger.logDebugLocal(tag, strings[0]);
            // A stop request is followed by an interrupt, which also wakes the thread if it is
            // blocked in a sleep or wait.
            prevThread.requestStop();
            prevThread.interrupt();
        }
    }

    // strings are stored XOR-masked and unmasked on class load
    private static String[] decode(String[] encoded) {
        final int[] key = {10, 54, 25, 92, 86};
        String[] result = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            result[i] = new String(chars).intern();
        }
        return result;
    }
}
