/*
 * Flushes the analytics sender's pending items, limited by the given whitelist set, after the
 * sender's handler setup step runs.
 */
package com.apptimize;

import java.util.Set;

class FlushPendingTask extends Counter {

    final Set whitelist;
    final AnalyticsSender sender;

    FlushPendingTask(AnalyticsSender sender, Set whitelist) {
        this.sender = sender;
        this.whitelist = whitelist;
    }

    @Override
    public void run() {
        AnalyticsSender.runEnsureHandler(sender);
        AnalyticsSender.runFlushPending(sender, whitelist);
    }

}
