package com.soldanor.mpn.request;

import com.soldanor.core.tasks.QueuedTask;
import com.soldanor.mpn.json.model.RequestError;

/**
 * Queued task that, when executed, fails the handler using only the error's message text.
 */
class FailureNotifier extends QueuedTask {

    final SyncManager owner;

    final SubscriptionContext handler;

    final RequestError error;

    FailureNotifier(SyncManager owner, SubscriptionContext handler,
            RequestError error) {
        this.owner = owner;
        this.handler = handler;
        this.error = error;
    }

    public void execute() {
        handler.fail(error.getMessage());
    }

}
