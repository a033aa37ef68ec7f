package com.apptimize;

/**
 * Told when the app calls a setter (by its index) on an object.
 */
interface Listener {
    void onChanged(Object target, int method);
}
