package com.apptimize;

class ReleaseFlushTask extends Counter {

    final AnalyticsSender sender;

    ReleaseFlushTask(AnalyticsSender outer) {
        this.sender = outer;
    }

    @Override
    public void run() {
        AnalyticsSender.runEnsureHandler(sender);
        AnalyticsSender.runLoadState(sender);
    }
}
