/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the thread pool; it tells which tasks wait in its queue.
 */
package com.soldanor.pool.core;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class Pool {

    private final Executor executor;
    private final Set<Task> queued = ConcurrentHashMap.newKeySet();

    public Pool(Executor executor) {
        this.executor = executor;
    }

    public void schedule(Task task) {
        queued.add(task);
        executor.execute(() -> {
            queued.remove(task);
            task.execute();
        });
    }

    /** Whether a task of the given kind waits in the queue. */
    public boolean isQueued(Class<? extends Task> kind) {
        return queued.stream().anyMatch(kind::isInstance);
    }
}
