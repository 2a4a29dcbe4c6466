/*
 * Captures a fixed view of a stored Subscription, together with its item configuration and parsed
 * parameters. Values from the bean are read once in the constructor, so later changes to the bean
 * do not show through the snapshot.
 */
package com.soldanor.mpn.client;

import com.soldanor.engine.model.ItemConfiguration;
import com.soldanor.mpn.json.model.SubscriptionParams;
import com.soldanor.mpndb.beans.Subscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionSnapshot {

    public final String subscriptionId;

    public final ItemConfiguration configuration;

    public final SubscriptionParams parameters;

    public final String dataAdapterName;

    public final String groupId;

    public final List<String> fields;

    public final String notificationFormat;

    public final String triggerExpression;

    public SubscriptionSnapshot(Subscription subscription,
            ItemConfiguration configuration,
            SubscriptionParams parameters) {
        // subscription must not be null; configuration and parameters are kept by reference
        // without copying.
        this.subscriptionId = subscription.getSubscriptionId();
        this.configuration = configuration;
        this.parameters = parameters;
        this.dataAdapterName = subscription.getDataAdapterName();
        this.groupId = subscription.getGroupId();
        // Copies the list before wrapping it, so callers can't change fields and edits to the
        // bean's list stay hidden; a null list from getFields() throws here.
        this.fields = Collections.unmodifiableList(new ArrayList<String>(
                subscription.getFields()));
        this.notificationFormat = subscription.getNotificationFormat();
        this.triggerExpression = subscription.getTriggerExpression();
    }

}
