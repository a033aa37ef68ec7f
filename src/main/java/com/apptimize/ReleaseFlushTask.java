/*
 * Makes the analytics sender load its saved state, after the sender's handler setup step has run.
 */
package com.apptimize;

class ReleaseFlushTask extends Counter {

    final AnalyticsSender sender;

    ReleaseFlushTask(AnalyticsSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        AnalyticsSender.runEnsureHandler(sender);
        AnalyticsSender.runLoadState(sender);
    }
}
