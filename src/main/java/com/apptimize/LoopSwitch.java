package com.apptimize;

class LoopSwitch {
    // Obfuscation guard: stays false.
    static boolean enabled;
}
