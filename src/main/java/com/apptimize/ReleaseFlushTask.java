package com.apptimize;

class ReleaseFlushTask extends Counter {

    final AnalyticsSender this$0;

    ReleaseFlushTask(AnalyticsSender outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
        AnalyticsSender._access$100(ReleaseFlushTask
                .this.this$0);
        AnalyticsSender._access$800(ReleaseFlushTask
                .this.this$0);
    }
}
