package com.apptimize;

import java.util.Set;

class FlushPendingTask extends Counter {

    final Set whitelist;
    final AnalyticsSender this$0;

    FlushPendingTask(AnalyticsSender outer, Set collection) {
        this.this$0 = outer;
        whitelist = collection;
    }

    @Override
    public void run() {
        AnalyticsSender.runEnsureHandler(FlushPendingTask
                .this.this$0);
        AnalyticsSender.runFlushPending(FlushPendingTask
                .this.this$0, FlushPendingTask
                .this.whitelist);
    }

}
