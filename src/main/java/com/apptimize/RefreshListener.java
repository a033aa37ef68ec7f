/*
 * A task whose run calls only the recorder's refresh, on whatever thread runs the task.
 */
package com.apptimize;

// Schedules the recorder's next run.
class RefreshListener extends ApptimizeTask {
    final EventRecorder recorder;

    RefreshListener(EventRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        recorder.refresh();
    }
}
