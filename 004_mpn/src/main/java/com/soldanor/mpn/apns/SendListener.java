package com.soldanor.mpn.apns;

import com.turo.pushy.apns.ApnsPushNotification;
import com.turo.pushy.apns.PushNotificationResponse;
import com.turo.pushy.apns.util.concurrent.PushNotificationFuture;

import io.netty.util.concurrent.GenericFutureListener;

/**
 * Hands the answer of APNs to a notification to the provider.
 */
class SendListener implements
        GenericFutureListener<PushNotificationFuture<ApnsPushNotification, PushNotificationResponse<ApnsPushNotification>>> {

    final ApnsProvider provider;
    final Operation operation;

    SendListener(ApnsProvider provider, Operation operation) {
        this.provider = provider;
        this.operation = operation;
    }

    @Override
    public void operationComplete(
            PushNotificationFuture<ApnsPushNotification, PushNotificationResponse<ApnsPushNotification>> future) {
        provider.handleSendResult(operation, future);
    }
}
