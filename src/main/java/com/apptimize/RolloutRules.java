package com.apptimize;

/**
 * The rollout's rules: whether it is on, and whether installations skip the sampling.
 */
class RolloutRules {
    private final boolean enabled;
    private final boolean bypassSampling;

    RolloutRules(boolean enabled, boolean bypassSampling) {
        this.enabled = enabled;
        this.bypassSampling = bypassSampling;
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean bypassesSampling() {
        return bypassSampling;
    }
}
