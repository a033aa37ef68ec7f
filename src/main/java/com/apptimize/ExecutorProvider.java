package com.apptimize;

/**
 * Loads a value that a public call returns.
 */
abstract class ExecutorProvider<T> {
    abstract T load();
}
