/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a task that the scheduler runs.
 */
package com.soldanor.scheduling.tasks;

public abstract class ScheduledTask {

    public abstract void runTask();
}
