package com.apptimize;

import org.json.JSONObject;

/**
 * Hears the live-editor link's messages (see SessionManager.handleCommand) for the change
 * pipeline: each goes to the pipeline on the main thread.
 */
class PipelineListener implements ResponseListener {
    final Pipeline pipeline;

    PipelineListener(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    private void hand(JSONObject message) {
        pipeline.tasks.post(new PipelineMessageTask(this, message));
    }

    @Override
    public void handleConfig(JSONObject json) {
        hand(json);
    }

    @Override
    public void handleEvents(JSONObject json) {
        hand(json);
    }

    @Override
    public void handleState(JSONObject json) {
        hand(json);
    }

    // Each message is whole: nothing waits for its end.
    @Override
    public void onComplete() {
    }

    @Override
    public void handleError(JSONObject json) {
        hand(json);
    }

    @Override
    public void handleUpdate(JSONObject json) {
        hand(json);
    }

    @Override
    public void handleReset(JSONObject json) {
        hand(json);
    }

    @Override
    public void onEmpty() {
    }
}
