/*
 * Passes the finished APNs send future, with the Operation it belongs to, to the sender that made
 * it. Each constructor turns its sender's response method into one BiConsumer, so completion is a
 * single forwarding call.
 */
package com.soldanor.mpn.apns;

import com.soldanor.mpn.push.ApnsAdapter;
import com.turo.pushy.apns.ApnsPushNotification;
import com.turo.pushy.apns.PushNotificationResponse;
import com.turo.pushy.apns.util.concurrent.PushNotificationFuture;

import io.netty.util.concurrent.GenericFutureListener;

import java.util.function.BiConsumer;

/**
 * Hands the answer of APNs to a notification to the provider that sent it.
 */
public class ResponseListener implements
    GenericFutureListener<PushNotificationFuture<ApnsPushNotification, PushNotificationResponse<ApnsPushNotification>>> {

  final Operation operation;
  /**
   * The response handler bound at construction; it gets the operation and the finished future,
   * whether the send worked or not.
   */
  private final BiConsumer<Operation, PushNotificationFuture<ApnsPushNotification,
      PushNotificationResponse<ApnsPushNotification>>> provider;

  ResponseListener(ApnsPushProvider provider, Operation operation) {
    this(operation, provider::processResponse);
  }

  ResponseListener(ApnsProvider2 provider, Operation operation) {
    // ApnsProvider2 and ApnsAdapter take responses through static methods, so the sender is
    // captured in a lambda and passed first.
    this(operation, (op, future) -> ApnsProvider2.handleResponseFor(provider, op, future));
  }

  ResponseListener(ApnsProvider provider, Operation operation) {
    this(operation, provider::handleSendResult);
  }

  public ResponseListener(ApnsAdapter adapter, Operation operation) {
    this(operation, (op, future) -> ApnsAdapter.onResponse(adapter, op, future));
  }

  private ResponseListener(Operation operation, BiConsumer<Operation, PushNotificationFuture<ApnsPushNotification,
      PushNotificationResponse<ApnsPushNotification>>> provider) {
    this.operation = operation;
    this.provider = provider;
  }

  @Override
  public void operationComplete(
      PushNotificationFuture<ApnsPushNotification, PushNotificationResponse<ApnsPushNotification>> future) {
    // No outcome check happens here; the handler must read the future itself to tell success,
    // rejection or failure apart.
    provider.accept(operation, future);
  }
}
