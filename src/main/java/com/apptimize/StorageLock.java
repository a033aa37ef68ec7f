package com.apptimize;

import java.io.IOException;

/**
 * Guards the preference file against other processes.
 */
interface StorageLock {
    void lock() throws IOException;

    void unlock() throws IOException;
}
