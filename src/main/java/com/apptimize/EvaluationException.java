package com.apptimize;

/**
 * A condition could not be evaluated against its context.
 */
public class EvaluationException extends Exception {
    public EvaluationException(String message) {
        super(message);
    }
}
