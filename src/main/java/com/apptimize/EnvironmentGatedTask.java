package com.apptimize;

class EnvironmentGatedTask extends Counter {

    final SdkContext env;
    final SyncScheduler scheduler;

    EnvironmentGatedTask(SyncScheduler outer, SdkContext element) {
        this.scheduler = outer;
        env = element;
    }

    @Override
    public void run() {
        if (!env.getSettings().isEnabled())
            return;

        if (scheduler.task != null) {
            scheduler.task.start();
        }
    }

}
