/*
 * Runnable wrapper that calls pipeline.flush on whatever thread runs it.
 */
package com.apptimize;

class FlushTask extends ApptimizeTask {
    final Pipeline pipeline;

    FlushTask(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public void run() {
        pipeline.flush();
    }
}
