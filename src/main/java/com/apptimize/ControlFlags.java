package com.apptimize;

/**
 * Guard left by obfuscation: declared, stays 0.
 */
class ControlFlags {
    static int flag;
}
