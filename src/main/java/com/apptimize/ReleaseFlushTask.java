package com.apptimize;

class ReleaseFlushTask extends Counter {

    final AnalyticsSender this$0;

    ReleaseFlushTask(AnalyticsSender outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
        AnalyticsSender.runEnsureHandler(ReleaseFlushTask
                .this.this$0);
        AnalyticsSender.runLoadState(ReleaseFlushTask
                .this.this$0);
    }
}
