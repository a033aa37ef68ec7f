/*
 * Sets the shared flag to false when the hooks are not installed, a guard disallows, or the hooks
 * are still waiting for init. It never sets true, so the caller must preset it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Runnable for checking whether initialization has completed.
 * @see ApptimizeTask
 */
final class ReadinessCheckTask extends ApptimizeTask {

    private final AtomicBoolean returnValue;

    ReadinessCheckTask(final AtomicBoolean returnValue) {
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        if (!MethodHooks.isInstalled() || ((Apptimize.guard != null) && !Apptimize.guard.isAllowed()) ||

                MethodHooks.isWaitingForInit() ) {

            returnValue.set(false);
        }
    }
}
