package com.apptimize;

class DeferredStartTask extends Counter {

    final StartupScheduler this$0;

    DeferredStartTask(StartupScheduler outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
        this.this$0.start();
    }
}
