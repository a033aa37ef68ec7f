/*
 * Single-method source of the Storage on which request code opens sessions.
 */
package com.apptimize;

public interface StorageProvider {
    Storage getStorage();
}
