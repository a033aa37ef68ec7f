/*
 * Three plain result kinds, with no values or behavior attached.
 */
package com.apptimize;

enum ResultKind {
    ONE, TWO, THREE
}
