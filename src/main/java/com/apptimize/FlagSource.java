package com.apptimize;

/**
 * Which kinds of change the feature flags allow.
 */
class FlagSource {
    private final boolean textAllowed;

    FlagSource(boolean textAllowed) {
        this.textAllowed = textAllowed;
    }

    boolean allowsText() {
        return textAllowed;
    }
}
