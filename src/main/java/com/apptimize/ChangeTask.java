package com.apptimize;

/**
 * On the main thread: a followed object changed, so its record is applied again at the next flush.
 */
class ChangeTask extends ApptimizeTask {
    final ChangeNotifier notifier;
    final Object target;
    final int method;
    final Record record;

    ChangeTask(ChangeNotifier notifier, Object target, int method, Record record) {
        this.notifier = notifier;
        this.target = target;
        this.method = method;
        this.record = record;
    }

    @Override
    public void run() {
        notifier.pipeline.markChanged(record);
    }
}
