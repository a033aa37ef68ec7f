/*
 * Turns batching on for the analytics sender after its handler setup step has run.
 */
package com.apptimize;

class FlagSetTask extends Counter {
    final AnalyticsSender sender;

    FlagSetTask(AnalyticsSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        AnalyticsSender.runEnsureHandler(sender);
        AnalyticsSender.setBatching(sender, true);
    }
}
