package com.apptimize;

// Sends the recorder's state version out when its scheduler runs.
class ReportListener extends ApptimizeTask {
    final EventRecorder recorder;

    ReportListener(EventRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        recorder.upload();
    }
}
