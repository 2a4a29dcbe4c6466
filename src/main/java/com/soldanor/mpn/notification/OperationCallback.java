package com.soldanor.mpn.notification;

import com.soldanor.core.session.Completion;
import com.soldanor.mpn.apns.Operation;
import com.soldanor.mpn.apns.OperationListener;

/**
 * Listener notified when an operation completes, successfully or not; in
 * both cases the pending completion is signalled.
 */
class OperationCallback implements OperationListener {

    final MpnService service;

    final Completion done;

    OperationCallback(MpnService service, Completion done) {
        this.service = service;
        this.done = done;
    }

    @Override
    public void onSuccess(Operation op) {
        MpnService.operationCompleted(service, op, true);
        done.complete();
    }

    @Override
    public void onFailure(Operation op, Throwable t) {
        if (op != null) {
            MpnService.operationCompleted(service, op, false);
        }
        done.complete();
    }
}
