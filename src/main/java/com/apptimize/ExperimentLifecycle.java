package com.apptimize;

/**
 * A part whose state follows the app's lifecycle and goes out with each upload.
 */
interface ExperimentLifecycle {
    void refresh();

    void pause();

    void upload();

    long getTimestamp();
}
