/*
 * A StorageLock whose lock and unlock do nothing, so callers never block.
 */
package com.apptimize;

class NoOpStorageLock implements StorageLock {
    @Override
    public void lock() {
    }

    @Override
    public void unlock() {
    }
}
