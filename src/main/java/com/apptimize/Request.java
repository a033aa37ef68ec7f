package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request that the ApiClient sends: where, with which header value and body, and how
 * its response body is read.
 */
abstract class Request<T> {
    final String name = getClass().getSimpleName();
    final String url;
    final String optionalHeader;
    // A request with a body is sent by POST.
    InputStream body;

    Request(ApiClient client, String path, String optionalHeader) {
        this.url = client.settings.baseUrl + path;
        this.optionalHeader = optionalHeader;
    }

    abstract T parseResponse(InputStream stream) throws IOException;
}
