package com.apptimize;

/**
 * A node that a variant shows: conditions decide whether it is active.
 */
interface Visitable {
}
