package com.apptimize;

import org.json.JSONObject;

class MessageDispatchTask2 extends ApptimizeTask {
    final PipelineListener this$outer;
    final JSONObject message;

    MessageDispatchTask2(PipelineListener bo, JSONObject message) {
        this.this$outer = bo;
        this.message = message;
    }

    @Override
    public void run() {
        this$outer.pipeline.processMessage(message);
    }
}
