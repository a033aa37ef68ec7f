package com.apptimize;

/**
 * A view property's accessor failed on a view.
 */
class PropertyAccessException extends ViewPropertyException {
    PropertyAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
