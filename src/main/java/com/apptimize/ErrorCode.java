package com.apptimize;

/**
 * The kinds of problem that the SDK reports about itself.
 */
public enum ErrorCode {
    CACHE_ENTRY_FOUND,
    LOGGING_FORCED,
    DEBUG_CERTIFICATE,
    JSON_ERROR,
    EMPTY_REQUEST_BODY,
    VERSION_MISMATCH,
    MISSING_CONTEXT_VALUE,
    CHECKSUM_MISMATCH
}
