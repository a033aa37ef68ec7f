package com.apptimize;

/**
 * Told when the service has registered this process for the other processes' messages.
 */
interface RegistrationListener {
    void onRegistered();
}
