package com.apptimize;

/**
 * Why experiment data goes through the handler chain: fetched from the server, read from the
 * device, or applied to the session.
 */
public enum ProcessingMode {
    FETCH, LOCAL, APPLIED
}
