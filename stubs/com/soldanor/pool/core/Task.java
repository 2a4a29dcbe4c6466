/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a task that the thread pool runs.
 */
package com.soldanor.pool.core;

public abstract class Task {

    public abstract void execute();
}
