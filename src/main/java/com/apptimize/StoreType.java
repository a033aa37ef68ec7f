package com.apptimize;

/**
 * The two event stores, each its own database.
 */
public enum StoreType {
    PRIMARY,
    SECONDARY
}
