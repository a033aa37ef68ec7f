package com.apptimize;

/**
 * Whether the SDK shows its changes at all, and whether that is overridden on.
 */
class StateSource {
    private final boolean enabled;
    private final boolean overridden;

    StateSource(boolean enabled, boolean overridden) {
        this.enabled = enabled;
        this.overridden = overridden;
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean isOverridden() {
        return overridden;
    }
}
