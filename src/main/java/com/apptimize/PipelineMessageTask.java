package com.apptimize;

import org.json.JSONObject;

class PipelineMessageTask extends ApptimizeTask {
    final PipelineListener this$outer;
    final JSONObject message;

    PipelineMessageTask(PipelineListener bo, JSONObject message) {
        this.this$outer = bo;
        this.message = message;
    }

    @Override
    public void run() {
        this$outer.pipeline.processMessage(message);
    }
}
