package com.apptimize;

class EnvironmentGatedTask extends Counter {

    final SdkContext env;
    final SyncScheduler this$0;

    EnvironmentGatedTask(SyncScheduler outer, SdkContext element) {
        this.this$0 = outer;
        env = element;
    }

    @Override
    public void run() {
        if (!env.getSettings().isEnabled())
            return;

        if (this$0.task != null) {
            this$0.task.start();
        }
    }

}
