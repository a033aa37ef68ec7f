package com.apptimize;

class CallbackTask extends Counter {

    final ScheduledAction action;

    CallbackTask(ScheduledAction outer) {
        this.action = outer;
    }

    @Override
    public void run() {
        this.action.perform();
    }
}
