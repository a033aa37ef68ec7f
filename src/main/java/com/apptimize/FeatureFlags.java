package com.apptimize;

/**
 * Process-wide switches of the SDK.
 */
class FeatureFlags {
    static boolean debugMode = false;
    static boolean useExternalFilesDir = false;
    // When positive, the package-info lookup fails once this reaches zero.
    static int packageInfoFailureCountdown = 0;
}
