package com.apptimize;

/**
 * How soon a record goes to the store: PRIMARY ones at once, SECONDARY ones with the next.
 */
public enum SendMode {
    PRIMARY,
    SECONDARY
}
