/*
 * Hands a BooleanValueFetcher, given this task and a shared AtomicBoolean, to TaskRunner.runSync
 * and returns the flag afterwards; it stays false unless the fetcher sets it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class BooleanResultTask extends BuildFlags<Boolean> {
  
  final String name;
  final ApptimizeOptions options;

  BooleanResultTask(String name, ApptimizeOptions options) {
    this.name = name;
    this.options = options;
  }

  @Override
  public Boolean get() {
    final AtomicBoolean returnValue = new AtomicBoolean(false);
    TaskRunner.runSync(new BooleanValueFetcher(this, returnValue));
    return returnValue.get();
  }
}
