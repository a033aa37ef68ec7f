/*
 * Calls one scheduled action's perform method when run, and does nothing else.
 */
package com.apptimize;

class CallbackTask extends Counter {

    final ScheduledAction action;

    CallbackTask(ScheduledAction action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.perform();
    }
}
