package com.apptimize;

/**
 * A visual change's value that cannot be used as it is written (such as an image URI that does not parse).
 */
class ConfigException extends RuntimeException {
    ConfigException(Throwable cause) {
        super(cause);
    }
}
