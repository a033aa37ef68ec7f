package com.apptimize;

/**
 * A view property could not be read or set.
 */
class ViewPropertyException extends Exception {
    ViewPropertyException(String message, Throwable cause) {
        super(message, cause);
    }
}
