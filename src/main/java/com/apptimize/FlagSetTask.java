package com.apptimize;

class FlagSetTask extends Counter {
    final AnalyticsSender this$0;

    FlagSetTask(AnalyticsSender outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
        AnalyticsSender._access$100(FlagSetTask
                .this.this$0);
        AnalyticsSender._access$1402(FlagSetTask
                .this.this$0, true);
    }
}
