package com.apptimize;

/**
 * The owner of a runtime proxy that ProxyHandler answers for.
 */
interface ProxyHost {
    String logTag = ProxyHost.class.getSimpleName();

    void handleCallback();
}
