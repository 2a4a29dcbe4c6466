/*
 * Builds an MpnRequest from each client command and hands it to the Dispatcher as a Session2.
 * Activations and modifications are first completed against a table: an activation uses the first
 * table the client sent, and a modification uses the table rebuilt from the stored subscription it
 * names. A bad request is thrown back to the caller. A refused or failing one is answered on the
 * reply and goes no further. Any other request is mapped from its MpnRequestType to the
 * RequestType that the Dispatcher runs.
 */
package com.soldanor.mpn.notification;

import com.soldanor.errors.RequestException;
import com.soldanor.init.Logger;
import com.soldanor.interfaces.SubscriptionInfo;
import com.soldanor.metadata.provider.MetadataRequestException;
import com.soldanor.mpn.MpnManager;
import com.soldanor.mpn.request.Dispatcher;
import com.soldanor.mpn.request.NotificationRequestFactory;
import com.soldanor.mpn.request.Session2;
import com.soldanor.mpndb.MpnDbException;
import com.soldanor.mpndb.beans.Subscription;
import com.soldanor.protocol.MpnCommand;
import com.soldanor.protocol.Reply;
import com.soldanor.protocol.TableList;
import com.soldanor.requests.BadRequestException;
import com.soldanor.requests.MpnRequest;
import com.soldanor.requests.MpnRequestType;
import com.soldanor.requests.RefusedRequestException;
import com.soldanor.requests.RequestFailureException;
import com.soldanor.requests.RequestType;
import com.soldanor.session.tables.SessionContext;
import com.soldanor.session.tables.TableInfo;
import com.soldanor.session.tables.TableRequest;

/**
 * Takes the clients' MPN requests: validates each, then has it executed. The answer goes to the
 * reply channel; a malformed request is refused at once.
 */
public class MpnRequestHandler {

    private static final Logger log = Logger.getLogger("mpn.requests");

    final MpnManager manager;
    /**
     * Built once with the manager's queue and shared by every call to handle.
     */
    private final NotificationRequestFactory factory;

    public MpnRequestHandler(MpnManager manager) {
        this.manager = manager;
        this.factory = new NotificationRequestFactory(manager.getQueue());
    }

    public void handle(TableList tables, MpnCommand command, SessionContext context, Reply reply) throws RequestException {
        MpnRequest request;
        // Stays null except for activations and modifications, and is passed on to Session2 as it
        // stands.
        TableInfo table = null;
        try {
            request = factory.buildRequest(tables, command);
            if (request.getType() == MpnRequestType.ActivateSubscription
                    || request.getType() == MpnRequestType.ModifySubscription) {
                // Only the first table of the list is used, even if more were sent.
                TableRequest item = (TableRequest) tables.getTables().next();
                table = item.getTableInfo();
                if (request.getType() == MpnRequestType.ModifySubscription) {
                    // A modification resolves its field references against the stored
                    // subscription's table, not the client's. When no stored subscription matches,
                    // item becomes null, buildSubscription is skipped and the request goes on as
                    // first built.
                    item = storedTable(request);
                }
                if (item != null) {
                    request = factory.buildSubscription(context.getAdapterSet(), context, item, request, context.getLogger());
                }
            }
        } catch (BadRequestException e) {
            // Unlike the cases below, a malformed request is thrown to the caller rather than
            // answered on the reply.
            throw new PrefixedRequestException(e.getMessage(), context.getSession());
        } catch (RefusedRequestException e) {
            // The refusal code's name becomes the error code on the reply, and nothing is
            // dispatched.
            reply.onError(e.getCode().name(), e.getMessage());
            return;
        } catch (RequestFailureException | MetadataRequestException | MpnDbException | RuntimeException e) {
            // RuntimeException is caught too, so any unchecked failure while building also ends as
            // INTERNAL_ERROR with no dispatch.
            reply.onError("INTERNAL_ERROR", e.getMessage());
            return;
        }
        String subject = request.getDeviceId();
        SubscriptionInfo keys = null;
        RequestType type;
        switch (request.getType()) {
            case RegisterDevice:
                type = RequestType.RegisterDevice;
                // A registration's subject is derived from platform, application and token, so
                // registering the same triple twice names the same device.
                subject = Dispatcher.deviceId(request.getPlatform(), request.getApplicationId(), request.getDeviceToken());
                // The keys pair the old token with the new one, and the new one falls back to the
                // old one when the request carries none.
                keys = new SubscriptionInfo(request.getDeviceToken(), request.getNewDeviceToken() != null
                        ? request.getNewDeviceToken() : request.getDeviceToken(), null);
                break;
            case ActivateSubscription:
                type = RequestType.ActivateSubscription;
                break;
            case ModifySubscription:
                type = RequestType.ModifySubscription;
                break;
            case DeactivateSubscriptions:
                type = command.getName().equals("inquire") ? RequestType.LookupSubscription
                        : RequestType.DeactivateSubscriptions;
                break;
            default:
                // Every other request type lands here: the command named "reset" resets the badge,
                // and any other command suspends the device.
                type = command.getName().equals("reset") ? RequestType.ResetBadge : RequestType.SuspendDevice;
                break;
        }
        Dispatcher.submit(manager.getDispatcher(), new Session2(type, subject, request, keys, table, reply, log));
    }

    /**
     * The table of the stored subscription that a modification names, against which its field
     * references resolve; null if no such subscription is stored.
     */
    private TableRequest storedTable(MpnRequest request) throws MpnDbException {
        // Loads all of the device's subscriptions and takes the first one whose id matches.
        for (Subscription subscription : manager.getService().load(request.getDeviceId())) {
            if (subscription.getSubscriptionId().equals(request.getSubscriptionId())) {
                return new TableRequest(new TableInfo(subscription.getDataAdapterName(), subscription.getGroupId(),
                        null, subscription.getSchema(), subscription.getFields().toArray(new String[0])));
            }
        }
        return null;
    }
}
