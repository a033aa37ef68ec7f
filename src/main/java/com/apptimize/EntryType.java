package com.apptimize;

/**
 * How the sender treats a record: as such, dropped when it follows one of its kind, or as the
 * record that carries changed attributes.
 */
enum EntryType {
    REGULAR,
    NO_REPEAT,
    ATTRIBUTE_UPDATE
}
