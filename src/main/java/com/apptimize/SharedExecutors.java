package com.apptimize;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Executors that the SDK's parts share.
 */
class SharedExecutors {
    static final ScheduledExecutorService scheduled = Executors.newSingleThreadScheduledExecutor();
}
