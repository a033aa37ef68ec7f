/*
 * Names two kinds of entry: an instant update and a winner.
 */
package com.apptimize;

public enum InfoKind {
    INSTANT_UPDATE, WINNER
}
