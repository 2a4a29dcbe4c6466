/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the context that runs a session's timed work.
 */
package com.soldanor.core.context;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ExecutionContext {

    private final ScheduledExecutorService executor;

    public ExecutionContext(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public void schedule(Runnable work, long delayMillis) {
        executor.schedule(work, delayMillis, TimeUnit.MILLISECONDS);
    }
}
