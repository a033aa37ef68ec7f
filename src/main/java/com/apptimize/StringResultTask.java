/*
 * Passes a StringValueFetcher and a shared reference seeded with defaultValue to
 * TaskRunner.runSync, then returns the reference, which still holds the default if the fetcher
 * stored nothing.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringResultTask extends BuildFlags<String> {
  
  final String defaultValue;
  final String varName;
  final ApptimizeOptions options;

  StringResultTask(String defaultValue, String varName, ApptimizeOptions options) {
    this.defaultValue = defaultValue;
    this.varName = varName;
    this.options = options;
  }

  @Override
  public String get() {
    final AtomicReference<String> returnValue = new AtomicReference<String>(defaultValue);
    TaskRunner.runSync(new StringValueFetcher(this, returnValue));
    return returnValue.get();
  }
}
