package com.apptimize;

/**
 * Where the SDK's server is: request paths are appended to this base address.
 */
class Settings {
    final String baseUrl;

    Settings(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
