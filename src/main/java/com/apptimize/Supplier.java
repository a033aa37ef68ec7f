/*
 * Supplies an EvaluationContext through its single get method.
 */
package com.apptimize;

public interface Supplier {
    EvaluationContext get();
}
