/*
 * Static lookup tables from the ordinal of each SessionKind and ResultKind constant to a fixed
 * case number starting at 1, filled once when the class loads. A constant not listed keeps 0.
 */
package com.apptimize;

class EnumSwitchMap {
    static final int[] sessionKindOrdinals;
    static final int[] resultKindOrdinals;

    static {
        // Sized from values().length so every ordinal present at run time has a slot.
        sessionKindOrdinals = new int[SessionKind.values().length];
        // Each assignment has its own try, so a constant absent at run time, raising
        // NoSuchFieldError, only leaves its slot at 0. The rest of the table and class
        // initialisation still complete.
        try {
            sessionKindOrdinals[SessionKind.FIRST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            sessionKindOrdinals[SessionKind.SECOND.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            sessionKindOrdinals[SessionKind.THIRD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            sessionKindOrdinals[SessionKind.FOURTH.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        resultKindOrdinals = new int[ResultKind.values().length];
        try {
            resultKindOrdinals[ResultKind.ONE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            resultKindOrdinals[ResultKind.TWO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            resultKindOrdinals[ResultKind.THREE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
