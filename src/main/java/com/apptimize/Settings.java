package com.apptimize;

/**
 * Where the SDK's servers are: request paths are appended to the base address; the live-editor
 * link connects to the editor's web-socket address.
 */
class Settings {
    final String baseUrl;
    final String editorUrl;

    Settings(String baseUrl) {
        this(baseUrl, null);
    }

    Settings(String baseUrl, String editorUrl) {
        this.baseUrl = baseUrl;
        this.editorUrl = editorUrl;
    }
}
