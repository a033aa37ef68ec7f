package com.apptimize;

/**
 * Base of the SDK's small runnable tasks.
 */
public abstract class ApptimizeTask implements Runnable {
    static int counter;

    @Override
    public abstract void run();
}
