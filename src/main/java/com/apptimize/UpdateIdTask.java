/*
 * When run, calls the sender's handler step before its id update, so the update always comes
 * second.
 */
package com.apptimize;

class UpdateIdTask extends Counter {
    final AnalyticsSender sender;
    final String id;

    UpdateIdTask(AnalyticsSender sender, String id) {
        this.sender = sender;
        this.id = id;
    }

    @Override
    public void run() {
        AnalyticsSender.runEnsureHandler(sender);
        AnalyticsSender.runUpdateId(sender, id);
    }
}
