package com.apptimize;

/**
 * A view has no getter for a property.
 */
class UnsupportedPropertyException extends PropertyReadException {
    UnsupportedPropertyException(String message, Throwable cause) {
        super(message, cause);
    }
}
