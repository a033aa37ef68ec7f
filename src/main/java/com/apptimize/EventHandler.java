package com.apptimize;

public interface EventHandler {
  void accept(ProcessingMode experimentsAndVariantsArray, ExperimentData experimentData, CompletionCallback impressionId);
}
