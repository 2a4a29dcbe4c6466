package com.soldanor.mpn.request;

import com.soldanor.pool.core.Task;

/**
 * Queued task that, when executed, fails the handler using only the error's message text.
 */
class FailureNotifier extends Task {

    final Dispatcher owner;

    final Session2 handler;

    final ErrorInfo error;

    FailureNotifier(Dispatcher owner, Session2 handler,
            ErrorInfo error) {
        this.owner = owner;
        this.handler = handler;
        this.error = error;
    }

    public void execute() {
        handler.fail(error.message);
    }

}
