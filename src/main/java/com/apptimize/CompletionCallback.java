package com.apptimize;

/**
 * Told once when a step of the SDK's processing has completed or failed.
 */
public abstract class CompletionCallback {
    public abstract void onComplete();

    public abstract void onError();
}
