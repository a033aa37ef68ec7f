package com.apptimize;

/**
 * The kinds of attribute that the SDK keeps apart.
 */
public enum AttributeType {
    USER,
    DEVICE,
    CUSTOM,
    ENROLLMENT_COUNT,
    USER_PROFILE,
    USER_SEGMENT,
    USER_TARGETING,
    USER_DERIVED,
    CALLED
}
