package com.apptimize;

/**
 * Supplier of a result value.
 *
 * @param <E> type returned
 */
public interface ResultSupplier<E> {

  /**
   * Returns a result.
   */
  E get();
}
