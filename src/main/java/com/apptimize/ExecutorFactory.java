/*
 * Builds a new thread pool on every get() call, sized to the processor count plus one, e.g. 9
 * threads on 8 cores. The unbounded queue keeps the pool from growing past that size, and idle
 * threads, core threads included, exit after 60 seconds.
 */
package com.apptimize;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ExecutorFactory extends BuildFlags<ThreadPoolExecutor> {
    @Override
    public ThreadPoolExecutor get() {
        int n = Runtime.getRuntime().availableProcessors() + 1;
        long timeout = 60L;

        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                n,
                n,
                timeout,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()
        );
        executor.allowCoreThreadTimeOut(true);

        return executor;
    }
}
