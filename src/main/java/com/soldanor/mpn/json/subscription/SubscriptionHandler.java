package com.soldanor.mpn.json.subscription;

import com.soldanor.init.Logger;
import com.soldanor.interfaces.SubscriptionInfo;
import com.soldanor.mpn.CommandQueue;
import com.soldanor.mpn.apns.AbstractPushProvider;
import com.soldanor.mpn.apns.Operation;
import com.soldanor.mpn.apns.OperationListener;
import com.soldanor.mpn.format.NotificationFormats;
import com.soldanor.mpn.notification.DeviceInfo;
import com.soldanor.mpn.request.NotificationRequestFactory;
import com.soldanor.mpn.request.Session2;
import com.soldanor.mpndb.beans.Subscription;
import com.soldanor.requests.RequestType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;

/**
 * Turns the updates of one subscription's items into notifications to its device: the stored
 * format, with the update's field values in place of its field references. A subscription with a
 * trigger sends once, on the first update for which the trigger, filled the same way, holds; it
 * is then marked as triggered.
 */
public class SubscriptionHandler {

    private static final Logger log = Logger.getLogger("mpn.service");

    private static final JexlEngine triggers = new JexlBuilder().create();

    final AbstractPushProvider provider;
    final CommandQueue queue;
    final DeviceInfo device;
    final String subscriptionId;
    final List<String> fields;
    final String notificationFormat;
    final String triggerExpression;
    private final AtomicBoolean triggered = new AtomicBoolean();

    public SubscriptionHandler(AbstractPushProvider provider, CommandQueue queue, DeviceInfo device,
            Subscription subscription) {
        this.provider = provider;
        this.queue = queue;
        this.device = device;
        this.subscriptionId = subscription.getSubscriptionId();
        this.fields = new ArrayList<>(subscription.getFields());
        this.notificationFormat = subscription.getNotificationFormat();
        this.triggerExpression = subscription.getTriggerExpression();
    }

    /** Sends the notification for an update of the item; the listener hears how it ends. */
    @SuppressWarnings("unchecked")
    public void onUpdate(String item, Map<String, String> values, OperationListener listener) {
        if (triggerExpression != null && !(holds((String) fill(triggerExpression, values))
                && triggered.compareAndSet(false, true))) {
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
        provider.submit(op, (Map<String, Object>) fill(NotificationFormats.parse(notificationFormat), values));
        if (triggerExpression != null) {
            new Session2(RequestType.MarkAsTriggered, device.deviceId, null, new SubscriptionInfo(null, null, subscriptionId),
                    null, null, log).execute(queue.getExecutor());
        }
    }

    /** Whether a filled trigger holds; one that gives no boolean does not, with a warning. */
    private boolean holds(String trigger) {
        Object result;
        try {
            result = triggers.createExpression(trigger).evaluate(null);
        } catch (JexlException e) {
            result = e.getMessage();
        }
        if (!(result instanceof Boolean)) {
            log.warn("The trigger of subscription " + subscriptionId + " cannot be evaluated: " + result);
        }
        return Boolean.TRUE.equals(result);
    }

    /**
     * The texts of a stored format, keys and values, with each field reference replaced by the
     * update's value of its field, the empty text if the update does not carry it. The highest
     * position goes first, so that a reference to field 12 is not taken for one to field 1.
     */
    @SuppressWarnings("unchecked")
    private Object fill(Object value, Map<String, String> values) {
        if (value instanceof String) {
            String text = (String) value;
            for (int n = fields.size(); n > 0; n--) {
                String field = Objects.toString(values.get(fields.get(n - 1)), "");
                for (String reference : NotificationRequestFactory.fieldReferences(n)) {
                    text = text.replace(reference, field);
                }
            }
            return text;
        } else if (value instanceof List) {
            List<Object> filled = new ArrayList<>();
            for (Object element : (List<Object>) value) {
                filled.add(fill(element, values));
            }
            return filled;
        } else if (value instanceof Map) {
            Map<Object, Object> filled = new LinkedHashMap<>();
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                filled.put(fill(entry.getKey(), values), fill(entry.getValue(), values));
            }
            return filled;
        }
        return value;
    }
}
