package com.apptimize;

/**
 * The screen could not be captured for the editor (it is not laid out yet, say): the capture is tried again.
 */
class CaptureException extends Exception {
    CaptureException(String message) {
        super(message);
    }
}
