/*
 * Four session kinds, FIRST to FOURTH, with ordinals 0 to 3.
 */
package com.apptimize;

enum SessionKind {
    FIRST, SECOND, THIRD, FOURTH
}
