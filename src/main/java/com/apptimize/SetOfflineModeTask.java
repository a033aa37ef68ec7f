/*
 * Switches the SDK between offline and online mode. It logs the change, then passes the state to
 * the network layer when one exists and otherwise stores it in Apptimize.pendingOffline. Finally
 * it passes the state to the session manager when both core and a session manager are present.
 */
package com.apptimize;

/**
 * A Runnable for switching the offline state.
 * @see ApptimizeTask
 */
class SetOfflineModeTask extends ApptimizeTask {

    final boolean offline;

    SetOfflineModeTask(final boolean offline) {
        this.offline = offline;
    }

    @Override
    public void run() {
        // The flag is read once up front. When it is nonzero, going offline writes both log
        // messages, and pendingOffline is set even when a network object exists.
        final int flag = Apptimize.flag;
        // A non-null guard whose logWithLevel returns true ends the task before any state changes.
        if (Apptimize.guard != null && Apptimize.guard.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, offlineStrings[0]))
            return;
        if (offline) {
            DebugLogger.logInfoTagged(Apptimize.TAG, offlineStrings[1]);
            if (flag != 0){
                DebugLogger.logInfoTagged(Apptimize.TAG, offlineStrings[2]);
            }
        } else {
            DebugLogger.logInfoTagged(Apptimize.TAG, offlineStrings[2]);
        }
        if (Apptimize.network != null) {
            Apptimize.network.setOffline(offline);
            if (flag != 0) {
                Apptimize.pendingOffline = offline;
            }
        } else {
            // With no network object yet, the value is held in pendingOffline rather than being
            // dropped.
            Apptimize.pendingOffline = offline;
        }
        // The session manager update runs after either network branch and is skipped, without
        // logging, when core or its session manager is null.
        if (Apptimize.core != null) {
            SessionManager smgr = Apptimize.core.getSessionManager();
            if (smgr != null) {
                smgr.setOffline(offline);
            }
        }
    }

    /**
     * Each character is XORed with a key picked by its index mod 5: index 0 uses 0x38, and index 4
     * falls to the default key 0x31.
     */
    private static final String[] offlineStrings;
    static {
        // decode the XOR-masked strings
        String[] strings = { "", "", "" };
        for (int n = 0; n < strings.length; n++) {
            char[] chars = strings[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                switch(i % 5) {
                    default:
                        chars[i] ^= 0x31;
                        break;
                    case 0:
                        chars[i] ^= 0x38;
                        break;
                    case 1:
                        chars[i] ^= 0x73;
                        break;
                    case 2:
                        chars[i] ^= 0x30;
                        break;
                    case 3:
                        chars[i] ^= 0x7e;
                        break;
                }
            }
            strings[n] = new String(chars).intern();
        }
        offlineStrings = strings;
    }

}
