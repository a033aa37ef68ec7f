package com.apptimize;

class ChangeNotifier implements Listener {
    final Pipeline pipeline;

    private ChangeNotifier(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public void onChanged(Object target, int method) {
        Record active = pipeline.records.lookup(target);

        if (active != null) {
            pipeline.tasks.post(new Task(this, target, method, active));
            pipeline.dispatcher.wake();
        }
    }
}
