/*
 * The info map is stored in the shared reference only after the API guard check passes and the
 * core exists. On either early return, the reference keeps whatever value the caller put in it.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A Runnable that reads the instant updates' and winners' info into the shared return value.
 * @see ApptimizeTask
 */
final class InstantUpdateInfoTask extends ApptimizeTask {

    private final AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> returnValue;

    InstantUpdateInfoTask(final AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> returnValue) {
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // When the guard's check returns true, the task stops without touching the return value.
        if (Apptimize.apiGuard != null && Apptimize.apiGuard.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "getInstantUpdateOrWinnerInfo"))
            return;
        if (Apptimize.core == null) {
            Apptimize.logNotInitialized("getInstantUpdateOrWinnerInfo");
            return;
        }
        // The map is stored as the experiment manager returns it.
        returnValue.set(Apptimize.core.getExperiments().getInstantUpdateInfos());
    }
}
