/*
 * Runs one batch upload on the sender: it calls runEnsureHandler first and then hands the entry
 * list and the prepared connection to processBatch.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * A Runnable to start the entry posting process.
 * @see ApptimizeTask
 */
class PostEntriesTask extends ApptimizeTask {

    final AnalyticsSender sender;
    final List postedEntries;
    final HttpURLConnection httpURLConnection;

    PostEntriesTask(final AnalyticsSender sender,
                           final List postedEntries,
                           final HttpURLConnection httpURLConnection) {
        this.sender = sender;
        this.postedEntries = postedEntries;
        this.httpURLConnection = httpURLConnection;
    }

    @Override
    public void run() {
        // The same ensure-handler call comes first in AwaitLatchTask as well, so the sender's
        // handler is set up before the batch is processed.
        AnalyticsSender.runEnsureHandler(sender);
        sender.processBatch(postedEntries, httpURLConnection);
    }
}
