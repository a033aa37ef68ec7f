package com.apptimize;

/**
 * The view properties' value types, as the editor names them.
 */
class Constants {
    // Obfuscation guard: stays 0.
    static int mode;

    static final String numberType = "number";
    static final String booleanType = "boolean";
}
