package com.apptimize;

/**
 * Where an installation stands in the SDK's rollout: the value that is stored, and the
 * share of installations that a state takes in.
 */
enum RolloutState {
    UNSET(-1, 0),
    INACTIVE(0, 0),
    ACTIVE(1, 1.0),
    RUNNING(2, 0.5),
    EXCLUDED(3, 0),
    OPTED_OUT(4, 0.01);

    private final int value;
    private final double fraction;

    RolloutState(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
