package com.apptimize;

class FlagSetTask extends Counter {
    final AnalyticsSender this$0;

    FlagSetTask(AnalyticsSender outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
        AnalyticsSender.runEnsureHandler(FlagSetTask
                .this.this$0);
        AnalyticsSender.setBatching(FlagSetTask
                .this.this$0, true);
    }
}
