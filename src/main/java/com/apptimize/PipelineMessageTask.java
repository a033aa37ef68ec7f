/*
 * PipelineListener posts this task through the pipeline's task tracker. When run, it hands its one
 * live-editor message to that pipeline's processMessage.
 */
package com.apptimize;

import org.json.JSONObject;

class PipelineMessageTask extends ApptimizeTask {
    final PipelineListener listener;
    final JSONObject message;

    PipelineMessageTask(PipelineListener listener, JSONObject message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void run() {
        listener.pipeline.processMessage(message);
    }
}
