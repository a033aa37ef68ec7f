package com.apptimize;

import java.util.List;

/**
 * A Runnable that passes the listener copy to the ExperimentManager while holding its own lock.
 * @see ApptimizeTask
 */
class NotifyListenersSyncTask extends ApptimizeTask {

    final ExperimentManager manager;
    final List listenersCopy;

    NotifyListenersSyncTask(ExperimentManager manager, List listenersCopy) {
        this.manager = manager;
        this.listenersCopy = listenersCopy;
    }

    @Override
    public void run() {
        synchronized (this) {
            manager.notifyExperimentsProcessed(listenersCopy);
        }
    }
}
