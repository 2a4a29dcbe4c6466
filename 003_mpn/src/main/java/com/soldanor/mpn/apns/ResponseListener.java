package com.soldanor.mpn.apns;

import com.turo.pushy.apns.ApnsPushNotification;
import com.turo.pushy.apns.PushNotificationResponse;
import com.turo.pushy.apns.util.concurrent.PushNotificationFuture;

import io.netty.util.concurrent.GenericFutureListener;

/**
 * Hands the answer of APNs to a notification to the provider.
 */
class ResponseListener implements
        GenericFutureListener<PushNotificationFuture<ApnsPushNotification, PushNotificationResponse<ApnsPushNotification>>> {

    final ApnsPushProvider provider;
    final Operation operation;
    /** The 002 provider whose notification this is, when the listener serves that provider. */
    final ApnsProvider2 provider2;

    ResponseListener(ApnsPushProvider provider, Operation operation) {
        this.provider = provider;
        this.operation = operation;
        this.provider2 = null;
    }

    ResponseListener(ApnsProvider2 provider2, Operation operation) {
        this.provider = null;
        this.operation = operation;
        this.provider2 = provider2;
    }

    @Override
    public void operationComplete(
            PushNotificationFuture<ApnsPushNotification, PushNotificationResponse<ApnsPushNotification>> future) {
        if (provider2 != null) {
            ApnsProvider2.handleResponseFor(provider2, operation, future);
            return;
        }
        provider.processResponse(operation, future);
    }
}
