package com.apptimize;

public interface EventHandler {
  void accept(ExperimentList experimentsAndVariantsArray, ExperimentData experimentData, Impression impressionId);
}
