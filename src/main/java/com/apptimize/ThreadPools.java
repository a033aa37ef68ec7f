package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared background threads.
 */
class ThreadPools {
    static final ExecutorService executor = Executors.newCachedThreadPool();
    // Runs the tasks of the ordered task queues.
    static final ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
}
