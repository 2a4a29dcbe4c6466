/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the scheduler of timed tasks; each scheduled task runs once, on the server's threads.
 */
package com.soldanor.scheduling.tasks;

import java.util.concurrent.Executor;

public class Scheduler {

    private final Executor executor;

    public Scheduler(Executor executor) {
        this.executor = executor;
    }

    public void schedule(ScheduledTask task) {
        executor.execute(task::runTask);
    }
}
