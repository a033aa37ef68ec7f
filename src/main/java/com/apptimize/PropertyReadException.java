package com.apptimize;

/**
 * A view property's value could not be read from a view.
 */
class PropertyReadException extends PropertyAccessException {
    PropertyReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
