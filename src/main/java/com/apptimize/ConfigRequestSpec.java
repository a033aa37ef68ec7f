package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

/**
 * A configuration download whose body is handed on as it came.
 */
class ConfigRequestSpec extends Request<byte[]> {
    ConfigRequestSpec(ApiClient client, String path, String version) {
        super(client, path, version);
    }

    @Override
    byte[] parseResponse(InputStream stream) throws IOException {
        return StreamUtil.toByteArray(stream);
    }
}
