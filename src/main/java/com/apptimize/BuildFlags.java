package com.apptimize;

/**
 * A supplier of a result that a public call returns.
 */
abstract class BuildFlags<T> implements ResultSupplier<T> {
    @Override
    public abstract T get();
}
