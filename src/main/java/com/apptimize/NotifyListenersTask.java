/*
 * Logs a fixed trace message and then calls onExperimentsProcessed on the listeners in the list it
 * was given, in list order.
 */
package com.apptimize;

import java.util.List;

/**
 * A Runnable that notifies the experiments-processed listeners.
 * @see ApptimizeTask
 */
class NotifyListenersTask extends ApptimizeTask {

    final ExperimentManager manager;
    final List listenersCopy;

    NotifyListenersTask(ExperimentManager manager, List listenersCopy) {
        this.manager = manager;
        this.listenersCopy = listenersCopy;
    }

    @Override
    public void run() {
        // The flag is read once before the loop, so a listener that changes it has no effect on
        // this run. While it is nonzero, the loop ends after the first listener.
        int flag = EventRecord.flag;
        TraceLogger.log(listenerStrings);
        // The raw list is cast when iterated: an element that is not a listener throws
        // ClassCastException, and an exception from any listener stops the remaining calls.
        for (Apptimize.OnExperimentsProcessedListener listener : (List<Apptimize.OnExperimentsProcessedListener>)listenersCopy) {
            listener.onExperimentsProcessed();
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Each character is XORed with a key picked by its index mod 5, e.g. index 2 uses 0x17.
     */
    private static final String listenerStrings;
    static {
        // decode the XOR-masked string
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch(i % 5) {
                default:
                    chars[i] ^= 0x65;
                    break;
                case 0:
                    chars[i] ^= 0x4e;
                    break;
                case 1:
                    chars[i] ^= 0x68;
                    break;
                case 2:
                    chars[i] ^= 0x17;
                    break;
                case 3:
                    chars[i] ^= 0x5c;
                    break;
            }
        }
        listenerStrings = new String(chars).intern();
    }


}
