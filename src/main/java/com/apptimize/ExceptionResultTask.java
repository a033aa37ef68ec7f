/*
 * Passes an ExceptionValueFetcher, holding this task with its test, test name and options, to
 * TaskRunner.runSync and returns the exception it stored, or null when it stored none.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ExceptionResultTask extends BuildFlags<RuntimeException> {

  final ApptimizeTest test;
  final String testName;
  final ApptimizeOptions options;

  ExceptionResultTask(ApptimizeTest test, String testName, ApptimizeOptions options) {
    this.test = test;
    this.testName = testName;
    this.options = options;
  }

  @Override
  public RuntimeException get() {
    final AtomicReference<RuntimeException> returnValue= new AtomicReference<>();
    TaskRunner.runSync(new ExceptionValueFetcher(this, returnValue));
    return returnValue.get();
  }
}
