package com.apptimize;

class CallbackTask extends Counter {

    final ScheduledAction this$0;

    CallbackTask(ScheduledAction outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
        this.this$0.perform();
    }
}
