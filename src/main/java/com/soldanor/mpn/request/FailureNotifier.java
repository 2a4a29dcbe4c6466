package com.soldanor.mpn.request;

import com.soldanor.pool.core.Task;

/**
 * Queued task that, when executed, fails the request using only the error's message text.
 */
class FailureNotifier extends Task {

    final Dispatcher owner;

    final Session2 request;

    final ErrorInfo error;

    FailureNotifier(Dispatcher owner, Session2 request,
            ErrorInfo error) {
        this.owner = owner;
        this.request = request;
        this.error = error;
    }

    public void execute() {
        request.fail(error.message);
    }

}
