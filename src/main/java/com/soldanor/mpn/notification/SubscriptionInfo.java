package com.soldanor.mpn.notification;

import com.soldanor.mpn.json.subscription.SubscriptionHandler;
import com.soldanor.mpndb.beans.Subscription;
import com.soldanor.net.push.ClientSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Subscription data relevant for the push notification process.
 */
public class SubscriptionInfo {

    /**
     * The subscription identifier for this subscription.
     */
    public final String subscriptionId;

    /**
     * The client session for this subscription.
     */
    public final ClientSession session;

    /**
     * The handler for this subscription.
     */
    public final SubscriptionHandler handler;

    /**
     * The name of the Data Adapter for this subscription.
     */
    public final String dataAdapterName;

    /**
     * The name of the Item Group for this subscription.
     */
    public final String groupId;

    /**
     * The names of the Fields for this subscription.
     */
    public final List<String> fields;

    /**
     * The notification format for this subscription.
     */
    public final String notificationFormat;

    /**
     * The trigger expression for this subscription.
     */
    public final String triggerExpression;

    public SubscriptionInfo(Subscription subscr, ClientSession session,
            SubscriptionHandler handler) {
        subscriptionId = subscr.getSubscriptionId();
        this.session = session;
        this.handler = handler;
        dataAdapterName = subscr.getDataAdapterName();
        groupId = subscr.getGroupId();
        fields = Collections.unmodifiableList(new ArrayList<String>(subscr
                .getFields()));
        notificationFormat = subscr.getNotificationFormat();
        triggerExpression = subscr.getTriggerExpression();
    }
}
