/*
 * Callback receiving a processing mode, experiment data and a completion callback.
 */
package com.apptimize;

public interface EventHandler {
  void accept(ProcessingMode mode, ExperimentData data, CompletionCallback callback);
}
