/*
 * Passes a DoubleValueFetcher and a shared reference seeded with defaultValue to
 * TaskRunner.runSync, then returns the reference, so the default comes back when the fetcher
 * stores nothing.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleResultTask extends BuildFlags<Double> {

  final double defaultValue;
  final String varName;
  final ApptimizeOptions options;

  DoubleResultTask(double defaultValue, String varName, ApptimizeOptions options) {
    this.defaultValue = defaultValue;
    this.varName = varName;
    this.options = options;
  }

  @Override
  public Double get() {
    final AtomicReference<Double> returnValue = new AtomicReference<>(defaultValue);
    TaskRunner.runSync(new DoubleValueFetcher(this, returnValue));
    return returnValue.get();
  }
}
