package com.soldanor.mpn.push;

import com.soldanor.mpn.apns.Operation;
import com.turo.pushy.apns.ApnsPushNotification;
import com.turo.pushy.apns.PushNotificationResponse;
import com.turo.pushy.apns.util.concurrent.PushNotificationFuture;

import io.netty.util.concurrent.GenericFutureListener;

/**
 * Hands the answer of APNs to a notification to the adapter.
 */
class ApnsResponseListener implements
        GenericFutureListener<PushNotificationFuture<ApnsPushNotification, PushNotificationResponse<ApnsPushNotification>>> {

    final ApnsAdapter adapter;
    final Operation operation;

    ApnsResponseListener(ApnsAdapter adapter, Operation operation) {
        this.adapter = adapter;
        this.operation = operation;
    }

    @Override
    public void operationComplete(
            PushNotificationFuture<ApnsPushNotification, PushNotificationResponse<ApnsPushNotification>> future) {
        ApnsAdapter.onResponse(adapter, operation, future);
    }
}
