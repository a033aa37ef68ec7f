package com.apptimize;

/**
 * Takes the callbacks to run when what it watches is ready.
 */
interface CallbackRegistry {
    void addCallback(Runnable callback);
}
