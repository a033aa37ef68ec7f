/*
 * On a change callback, looks up the target's record and, only when one exists, queues a
 * ChangeTask and asks the dispatcher to run at once.
 */
package com.apptimize;

class ChangeNotifier implements Listener {
    final Pipeline pipeline;

    ChangeNotifier(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public void onChanged(Object target, int method) {
        Record active = pipeline.records.lookup(target);

        if (active != null) {
            pipeline.tasks.post(new ChangeTask(this, target, method, active));
            pipeline.dispatcher.scheduleNow();
        }
    }
}
