package com.apptimize;

/**
 * A step that runs by execute() (ShutdownTask's).
 */
interface Task {
    void execute();
}
