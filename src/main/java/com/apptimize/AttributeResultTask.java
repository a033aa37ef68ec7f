/*
 * Passes an AttributeValueFetcher holding this task and a shared reference to TaskRunner.runSync,
 * then returns what the reference holds afterwards, null if nothing was stored.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AttributeResultTask extends BuildFlags<Object> {

  final String attributeName;

  AttributeResultTask(String attributeName) {
    this.attributeName = attributeName;
  }

  @Override
  public Object get() {
    final AtomicReference<Object> returnValue = new AtomicReference<Object>(null);
    final AttributeValueFetcher fetcher = new AttributeValueFetcher(this, returnValue);
    TaskRunner.runSync(fetcher);
    return returnValue.get();
  }
}
