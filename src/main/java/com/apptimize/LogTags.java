package com.apptimize;

/**
 * Tags of the SDK's tagged logs that several classes share.
 */
final class LogTags {
    static final String UPLOAD = MetadataFetcher.TAG;

    private LogTags() {
    }
}
