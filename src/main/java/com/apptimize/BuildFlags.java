package com.apptimize;

/**
 * A supplier of a result, as a class to extend.
 */
abstract class BuildFlags<T> implements ResultSupplier<T> {
}
