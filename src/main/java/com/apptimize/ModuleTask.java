package com.apptimize;

/**
 * A step that runs by execute() (ShutdownTask's; the change pipeline's Task is another thing).
 */
interface ModuleTask {
    void execute();
}
