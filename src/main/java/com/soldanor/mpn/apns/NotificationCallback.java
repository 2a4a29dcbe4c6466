package com.soldanor.mpn.apns;

import com.soldanor.init.Logger;
import com.soldanor.mpn.format.payload.PayloadFields;

/**
 * Goes on with a notification whose badge the server counts: once the device's badge is read,
 * the notification is built again with it.
 */
public class NotificationCallback {

  final AbstractPushProvider provider;
  final Logger log;
  final Operation operation;
  final PayloadFields data;

  public NotificationCallback(AbstractPushProvider provider, Logger log, Operation operation, PayloadFields data) {
    this.provider = provider;
    this.log = log;
    this.operation = operation;
    this.data = data;
  }

  /** Called with the device's new badge. */
  public void onBadge(int badge) {
    operation.badge = badge;
    provider.submit(operation, data.toMap());
  }

  /** Called when the badge cannot be read: the notification fails. */
  public void onFailure(String message) {
    operation.queue.fail(operation, new SendException(message));
  }
}
