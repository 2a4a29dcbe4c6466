package com.soldanor.mpn.json.subscription;

import com.soldanor.mpn.CommandQueue;
import com.soldanor.mpn.apns.AbstractPushProvider;
import com.soldanor.mpn.apns.Operation;
import com.soldanor.mpn.apns.OperationListener;
import com.soldanor.mpn.format.NotificationFormats;
import com.soldanor.mpn.notification.DeviceInfo;
import com.soldanor.mpndb.beans.Subscription;

/**
 * Turns the updates of one subscription's items into notifications to its device. The
 * notification format is sent as it is stored; a subscription with a trigger sends nothing,
 * since no trigger can be evaluated.
 */
public class SubscriptionHandler {

    final AbstractPushProvider provider;
    final CommandQueue queue;
    final DeviceInfo device;
    final String subscriptionId;
    final String notificationFormat;
    final String triggerExpression;

    public SubscriptionHandler(AbstractPushProvider provider, CommandQueue queue, DeviceInfo device,
            Subscription subscription) {
        this.provider = provider;
        this.queue = queue;
        this.device = device;
        this.subscriptionId = subscription.getSubscriptionId();
        this.notificationFormat = subscription.getNotificationFormat();
        this.triggerExpression = subscription.getTriggerExpression();
    }

    /** Sends the notification for an update of the item; the listener hears how it ends. */
    public void onUpdate(String item, OperationListener listener) {
        if (triggerExpression != null) {
            listener.onFailure(null, null);
            return;
        }
        Operation op = new Operation(queue);
        op.topic = device.applicationId;
        op.deviceToken = device.deviceToken;
        op.subscription = device.deviceId;
        op.target = subscriptionId;
        op.device = subscriptionId + "/" + item;
        queue.watch(op, listener);
        provider.submit(op, NotificationFormats.parse(notificationFormat));
    }
}
