package com.apptimize;

/**
 * A Runnable for resetting managers.
 * @see ApptimizeTask
 */
final class ResetManagersTask extends ApptimizeTask {

    @Override
    public void run() {
        if (Apptimize.core == null) {
            Apptimize.logNotInitialized("reset");
            return;
        }
        // Reset upload manager
        MetadataFetcher.getInstance().refresh();

        // Reset experiment manager
        if (Apptimize.core.getExperiments() != null) {
            Apptimize.core.getExperiments().reset();
        }

        // Reset session manager
        SessionManager sessMan = Apptimize.core.getSessionManager();
        if (sessMan != null) {
            sessMan.reset();
        }

        // Reset resource manager
        ResourceManager resMan = Apptimize.core.getResourceManager();
        if (resMan != null) {
            resMan.reset();
        }
    }
}
