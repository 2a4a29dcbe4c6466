/*
 * Turns parsed push-notification commands into MpnRequest objects, and later fills their trigger
 * and notification-format templates with references to the subscribed fields. buildRequest comes
 * first. It picks one of five command kinds and length-checks the text parameters against limits
 * taken from the CommandQueue. Malformed input gets a BadRequestException; well-formed but
 * unacceptable input gets a RefusedRequestException with an ErrorCode. buildSubscription then
 * takes an activation or modification request built that way and runs its trigger and format
 * through resolveValue and resolveTemplate, which ask the session's MetadataProvider to map field
 * names to subscribed positions. Message texts come from lookupString, which decodes entries of a
 * static string table once and caches them.
 */
package com.soldanor.mpn.request;

import com.soldanor.interfaces.metadata.ItemsException;
import com.soldanor.interfaces.metadata.SchemaException;
import com.soldanor.metadata.provider.MetadataProvider;
import com.soldanor.metadata.provider.MetadataProviderException;
import com.soldanor.metadata.provider.MetadataRequestException;
import com.soldanor.mpn.CommandQueue;
import com.soldanor.mpn.format.Enums;
import com.soldanor.mpn.format.FormatTemplate;
import com.soldanor.mpn.format.NotificationFormats;
import com.soldanor.mpn.format.Placeholder;
import com.soldanor.mpndb.MpndbConfig;
import com.soldanor.mpndb.MpnDbException;
import com.soldanor.mpndb.enums.PlatformType;
import com.soldanor.mpndb.enums.SubscriptionStatus;
import com.soldanor.mpndb.types.SizeableProperty;
import com.soldanor.protocol.ErrorCode;
import com.soldanor.protocol.MpnCommand;
import com.soldanor.protocol.TableList;
import com.soldanor.requests.BadRequestException;
import com.soldanor.requests.MpnRequest;
import com.soldanor.requests.MpnRequestType;
import com.soldanor.requests.RefusedRequestException;
import com.soldanor.requests.RequestFailureException;
import com.soldanor.session.tables.ItemInfo;
import com.soldanor.session.tables.SessionContext;
import com.soldanor.session.tables.TableInfo;
import com.soldanor.session.tables.TableRequest;
import com.soldanor.util.Params;
import com.soldanor.util.log.SessionLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The only instance state is the queue and its limits, both set once in the constructor; the
 * field-name cache used during resolution is created anew on each buildSubscription call.
 */
public class NotificationRequestFactory {
    
    private static final int sizeSmall = 16;
    /**
     * Upper bound passed to Params.toBoundedText for the platform name before that text is matched
     * against the PlatformType constants.
     */
    private static final int MAX_PLATFORM_LENGTH = 8;
    /**
     * Upper bound for the status filter text of a deactivation, which is then validated against
     * SubscriptionStatus.
     */
    private static final int MAX_STATUS_LENGTH = 12;
    
    private static final char PAD_CHARS[] = new char[] {
        '_'
    };
    
    /**
     * Supplies the size limits and the registered-application check; when null, every buildRequest
     * call is refused up front with MPN_UNAVAILABLE.
     */
    private CommandQueue queue;
    /**
     * Per-property maximum lengths used by checkLength; read from the queue once, and null exactly
     * when the queue is null.
     */
    private MpndbConfig limits;
    
    /**
     * A null queue is accepted here; the refusal happens later, in buildRequest.
     */
    public NotificationRequestFactory(CommandQueue queue) {
        this.queue = queue;
        this.limits = queue == null ? null : queue.getLimits();
    }
    
    /**
     * Validates one command and builds the matching MpnRequest. The kind tests run in a fixed
     * order, and a command matching none of them is a bad request. The subscriptions list is read
     * only for activation and modification. Identifiers, tokens, trigger and format are
     * length-checked on their raw values before conversion with Params.toText, so an over-long
     * value is refused with PROPERTY_TOO_LONG before any other check on its content.
     */
    public MpnRequest buildRequest(TableList subscriptions, MpnCommand cmdReq)
            throws BadRequestException, RefusedRequestException, RequestFailureException {
        
        // Checked first because checkLength dereferences limits, which is null whenever queue is.
        if (queue == null) {
            throw new RefusedRequestException(lookupString(17428, -27975), ErrorCode.MPN_UNAVAILABLE);
        }
        
        if (cmdReq.isDeviceRegistration()) {
            // A null bounded result is treated as a missing platform, while a text that names no
            // PlatformType constant is refused with INVALID_PLATFORM instead of being rejected as
            // malformed.
            String platformText = Params.toBoundedText(cmdReq.getPlatform(), MAX_PLATFORM_LENGTH);
            
            if (platformText == null) {
                throw new BadRequestException(lookupString(17420, -26946));
            }
            
            PlatformType platform;
            
            try {
                // valueOf needs the exact constant name, so a text differing only in letter case
                // from a constant still fails here.
                platform = PlatformType.valueOf(platformText);
            } catch (IllegalArgumentException e) {
                throw new RefusedRequestException(lookupString(17429, -12174), ErrorCode.INVALID_PLATFORM);
            }
            
            String appId = null;
            if (cmdReq.getApplicationId() != null) {
                checkLength(SizeableProperty.APPLICATION_ID, cmdReq.getApplicationId().length());
                appId = Params.toText(cmdReq.getApplicationId());
            }
            else {
                throw new BadRequestException(lookupString(17413, -15420));
            }
            
            // Registration is refused unless the queue already knows this platform and application
            // pair.
            if (!queue.hasApplication(platform, appId)) {
                throw new RefusedRequestException(lookupString(17453, -4468), ErrorCode.UNKNOWN_APPLICATION);
            }
            
            String deviceToken = null;
            String newDeviceToken = null;
            if (cmdReq.getDeviceToken() != null) {
                checkLength(SizeableProperty.DEVICE_TOKEN, cmdReq.getDeviceToken().length());
                deviceToken = Params.toText(cmdReq.getDeviceToken());
            }
            else {
                throw new BadRequestException(lookupString(17409, -11922));
            }
            // The new token is optional; when present, it has the same length limit as the current
            // device token.
            if (cmdReq.getNewDeviceToken() != null) {
                checkLength(SizeableProperty.DEVICE_TOKEN, cmdReq.getNewDeviceToken().length());
                newDeviceToken = Params.toText(cmdReq.getNewDeviceToken());
            }
            
            // The request stores the bounded platform text, not the PlatformType constant.
            MpnRequest req = MpnRequest.registerDevice(
                    platformText, appId, deviceToken, newDeviceToken
            );

            return req;
        }
        else if (cmdReq.isActivation()) {
            // device id
            String deviceId = null;
            if (cmdReq.getDeviceId() != null) {
                checkLength(SizeableProperty.DEVICE_ID, cmdReq.getDeviceId().length());
                deviceId = Params.toText(cmdReq.getDeviceId());
            }
            else {
                throw new BadRequestException(lookupString(17426, -11890));
            }
            
            // subscription id and coalescing flag exclude each other
            String subscriptionId = null;
            boolean coalescing = false;
            // Supplying both is rejected before either is parsed, so the result never carries a
            // subscription id together with a coalescing flag taken from the command.
            if (cmdReq.getSubscriptionId() != null && cmdReq.getCoalescing() != null) {
                throw new BadRequestException(lookupString(17431, 27503));
            }
            if (cmdReq.getSubscriptionId() != null) {
                checkLength(SizeableProperty.SUBSCRIPTION_ID, cmdReq.getSubscriptionId().length());
                subscriptionId = Params.toText(cmdReq.getSubscriptionId());
            }
            else if (cmdReq.getCoalescing() != null) {
                // parseBoolean yields true only for the text "true" in any letter case; any other
                // value, including null, gives false. So "TRUE" turns coalescing on while "yes"
                // silently leaves it off.
                coalescing = Boolean.parseBoolean(
                        Params.toBoundedText(cmdReq.getCoalescing(), 4));
            }
            
            // subscription
            if (subscriptions == null) {
                throw new BadRequestException(lookupString(17443, -31361));
            }
            // Exactly one table is accepted: the first is taken without a check, and a second one
            // makes the request bad.
            Iterator<?> it = subscriptions.getTables();
            TableRequest tableRequest = (TableRequest) it.next();
            
            if (it.hasNext()) {
                throw new BadRequestException(lookupString(17421, 28147));
            }
            
            TableInfo subscr = tableRequest.getTableInfo();
            
            if (subscr == null) {
                throw new BadRequestException(lookupString(17431, 27503));
            }
            
            // For an activation, group, schema, every item name and every field are each checked
            // against their own limit, and the item and field lists must both be present and
            // non-empty.
            checkLength(SizeableProperty.GROUP_ID, subscr.getGroup().length());
            if (subscr.getItems() == null || subscr.getItems().length == 0) {
                throw new RefusedRequestException(lookupString(17435, -32388), ErrorCode.INVALID_SUBSCRIPTION);
            }
            for (ItemInfo groupItem : subscr.getItems()) {
                checkLength(SizeableProperty.ITEM_NAME, groupItem.getItem().name.length());
            }
            
            checkLength(SizeableProperty.SCHEMA_NAME, subscr.getSchema().length());
            if (subscr.getFields() == null || subscr.getFields().length == 0) {
                throw new RefusedRequestException(lookupString(17432, 18432), ErrorCode.INVALID_SUBSCRIPTION);
            }
            for (String field : subscr.getFields()) {
                checkLength(SizeableProperty.FIELD, field.length());
            }
            // Either an explicit snapshot length or a snapshot request is rejected for these
            // subscriptions.
            if (subscr.getSnapshotLength() != null || subscr.isSnapshotRequested()) {
                throw new BadRequestException(lookupString(17448, 7090));
            }
            
            String triggerExpression = null;
            if (cmdReq.getTrigger() != null) {
                checkLength(SizeableProperty.TRIGGER_EXP, cmdReq.getTrigger().length());
                triggerExpression = Params.toText(cmdReq.getTrigger());
                // An empty trigger is refused for activation, whereas the modification branch
                // accepts an empty trigger and passes it on as null.
                if (triggerExpression.isEmpty()) {
                    throw new RefusedRequestException(lookupString(17439, -1244),
                            ErrorCode.INVALID_TRIGGER);
                }
            }
            
            String notificationFormatText = null;
            Map<String, Object> notificationFormat = null;
            if (cmdReq.getNotificationFormat() != null) {
                checkLength(SizeableProperty.NOTIFICATION_FORMAT, cmdReq.getNotificationFormat().length());
                notificationFormatText = Params.toText(cmdReq.getNotificationFormat());
                assert notificationFormatText != null;
                // The format text must parse into a non-empty map. The map, not the text, goes
                // into the request, with its placeholders still unresolved until buildSubscription
                // runs.
                notificationFormat = NotificationFormats.parse(
                        notificationFormatText);
                if (notificationFormat.isEmpty()) {
                    throw new RefusedRequestException(lookupString(17430, -23854),
                            ErrorCode.INVALID_FORMAT);
                }
            }
            else {
                // mandatory
                throw new RefusedRequestException(lookupString(17427, -21444),
                        ErrorCode.INVALID_FORMAT);
            }

            // The trigger may be null here, and neither trigger nor format has been resolved
            // against the subscribed fields yet.
            return MpnRequest.activateSubscription(
                    coalescing,
                    deviceId,
                    subscriptionId,
                    notificationFormat,
                    triggerExpression
            );
        }
        else if (cmdReq.isModification()) {
            // device id
            String deviceId = null;
            if (cmdReq.getDeviceId() != null) {
                checkLength(SizeableProperty.DEVICE_ID, cmdReq.getDeviceId().length());
                deviceId = Params.toText(cmdReq.getDeviceId());
            }
            else {
                throw new BadRequestException(lookupString(17414, -18554));
            }

            // subscription id
            if (cmdReq.getSubscriptionId() == null) {
                throw new BadRequestException(lookupString(17425, -2835));
            }
            checkLength(SizeableProperty.SUBSCRIPTION_ID, cmdReq.getSubscriptionId().length());
            String subscriptionId = Params.toText(cmdReq.getSubscriptionId());

            if (cmdReq.getCoalescing() != null) {
                throw new BadRequestException(lookupString(17431, 27503));
            }

            // subscription
            if (subscriptions == null) {
                throw new BadRequestException(lookupString(17455, 24601));
            }
            Iterator<?> it = subscriptions.getTables();
            TableRequest tableRequest = (TableRequest) it.next();

            if (it.hasNext()) {
                throw new BadRequestException(lookupString(17452, -24014));
            }

            TableInfo subscr = tableRequest.getTableInfo();

            if (subscr == null) {
                throw new BadRequestException(lookupString(17431, 27503));
            }

            checkLength(SizeableProperty.GROUP_ID, subscr.getGroup().length());

            // A modification may name only group and schema; an item list, a field list or a
            // snapshot length makes the request bad.
            if (subscr.getItems() != null) {
                throw new BadRequestException(lookupString(17416, -10367));
            }

            checkLength(SizeableProperty.SCHEMA_NAME, subscr.getSchema().length());

            if (subscr.getFields() != null) {
                throw new BadRequestException(lookupString(17415, 5114));
            }
            if (subscr.getSnapshotLength() != null) {
                throw new BadRequestException(lookupString(17419, 8000));
            }
            assert !subscr.isSnapshotRequested();

            String triggerExpression = null;
            // The flag records whether a trigger parameter was sent at all. An empty one sets the
            // flag with a null expression, so MpnRequest can tell it apart from an absent trigger.
            boolean trigger = false;
            if (cmdReq.getTrigger() != null) {
                checkLength(SizeableProperty.TRIGGER_EXP, cmdReq.getTrigger().length());
                triggerExpression = Params.toText(cmdReq.getTrigger());
                if (triggerExpression.isEmpty()) {
                    triggerExpression = null;
                }
                trigger = true;
            }

            String notificationFormat = null;
            Map<String, Object> notificationFormatMap = null;
            // hasFormat works like the trigger flag; without a format parameter the request
            // carries a null map with hasFormat false.
            boolean hasFormat = false;
            if (cmdReq.getNotificationFormat() != null) {
                checkLength(SizeableProperty.NOTIFICATION_FORMAT, cmdReq.getNotificationFormat().length());
                notificationFormat = Params.toText(cmdReq.getNotificationFormat());
                assert notificationFormat != null;
                notificationFormatMap = NotificationFormats.parse(
                		notificationFormat);
                if (notificationFormatMap.isEmpty()) {
                    throw new RefusedRequestException(lookupString(17427, -21444),
                            ErrorCode.INVALID_FORMAT);
                }
                hasFormat = true;
            }

            return MpnRequest.modifySubscription(
                    deviceId, subscriptionId, hasFormat,
                    notificationFormatMap, trigger, triggerExpression
            );
        }
        else if (cmdReq.isDeactivation()) {
            String deviceId = null;
            if (cmdReq.getDeviceId() != null) {
                checkLength(SizeableProperty.DEVICE_ID, cmdReq.getDeviceId().length());
                deviceId = Params.toText(cmdReq.getDeviceId());
            }
            else {
                throw new BadRequestException(lookupString(17414, -18554));
            }
            String subId = null;
            // The subscription id is optional here; deactivateSubscriptions receives null when it
            // is absent.
            if (cmdReq.getSubscriptionId() != null) {
                checkLength(SizeableProperty.SUBSCRIPTION_ID, cmdReq.getSubscriptionId().length());
                subId = Params.toText(cmdReq.getSubscriptionId());
            }
            
            String status = null;
            
            if (cmdReq.getStatusFilter() != null) {
            
                // The status text is only validated against SubscriptionStatus; the text itself,
                // not a parsed constant, is passed into the request.
                status = Params.toBoundedText(cmdReq.getStatusFilter(), MAX_STATUS_LENGTH);
                
                try {
                    Enums.parse(
                            SubscriptionStatus.class, status);
                } catch (IllegalArgumentException e) {
                    throw new BadRequestException(lookupString(17434, 26296));
                }
            }
            // subscription id and status filter exclude each other
            if (subId != null && status != null) {
                throw new BadRequestException(lookupString(17438, -17545));
            }
            
            return MpnRequest.deactivateSubscriptions(
                    deviceId, subId, status
            );
        }
        else if (cmdReq.isDeviceOperation()) {
            // A device operation needs only the device id; without it, the same missing-device
            // message as in modification and deactivation is raised.
            if (cmdReq.getDeviceId() != null) {
                checkLength(SizeableProperty.DEVICE_ID, cmdReq.getDeviceId().length());
                return MpnRequest.deviceOperation(Params.toText(cmdReq.getDeviceId()));
            }

            throw new BadRequestException(lookupString(17414, -18554));
        }
        else {
            // Reached when the command is none of the five recognised kinds.
            throw new BadRequestException(lookupString(17411, -12997));
        }
    }
    
    /**
     * Resolves the placeholders in the trigger and notification format of an activation or
     * modification request, returning a new request with the resolved values. Names are resolved
     * for the session's user and the given adapter set, group and schema expression through the
     * session's MetadataProvider. Ordinal and named references are both rewritten to positions
     * among the subscribed fields.
     */
    @SuppressWarnings("unchecked")
    public MpnRequest buildSubscription(String adapterSet, SessionContext context, TableRequest tableRequest,
            MpnRequest req, SessionLogger sessionLogger) throws BadRequestException, RefusedRequestException,
            RequestFailureException, MetadataRequestException {
        
        assert req.getType() == MpnRequestType.ActivateSubscription
                || req.getType() == MpnRequestType.ModifySubscription;
        
        boolean coalescing = req.isCoalescing();
        
        String deviceId = req.getDeviceId();
        String subscriptionId = req.getSubscriptionId();
        
        TableInfo subscr = tableRequest.getTableInfo();
        if (subscr == null) {
            throw new BadRequestException(lookupString(17437, 22328));
        }
        String group = Params.toText(
                subscr.getGroup());
        String rawSchema = subscr.getSchemaExpression().expression;
        // Copy of the subscribed field names in subscription order; placeholders resolve to
        // positions in this list, and it stays null when the table has no field list.
        List<String> origFields = null;
        if (subscr.getFields() != null) {
            
            origFields = new LinkedList<String>();
            Collections.addAll(origFields, subscr.getFields() );
        }
        
        String trigger = null;
        Map<String, Object> format = null;
        // One cache is shared by trigger and format resolution, so each distinct field name is
        // resolved through the metadata provider at most once per call; the cache is dropped when
        // the call ends.
        Map<String, String> lookupCache = new HashMap<String, String>();
        // Without a trigger parameter, which only a modification allows, the null trigger is
        // passed through unchanged.
        if (req.hasTrigger()) {
            trigger = resolveTemplate(req.getTrigger(), origFields, group, rawSchema, context, adapterSet,
                    lookupCache, sessionLogger);
        }
        else {
            assert req.getType() == MpnRequestType.ModifySubscription;
            trigger = req.getTrigger();
            assert trigger == null;
        }
        
        if (req.hasNotificationFormat()) {
            // The cast holds because resolveValue rebuilds a map as a new HashMap, so the original
            // request's map is only read.
            format = (Map<String, Object>) resolveValue(req.getNotificationFormat(), origFields, group, rawSchema,
                    context, adapterSet, lookupCache, sessionLogger);
        }
        else {
            assert req.getType() == MpnRequestType.ModifySubscription;
            format = req.getNotificationFormat();
            assert format == null;
        }
        
        
        // Activation gets a freshly built request that carries over coalescing and the device and
        // subscription ids; modification instead copies the original request with the resolved
        // format and trigger.
        if (req.getType() == MpnRequestType.ActivateSubscription) {
            // set the updated entries into a new request
            MpnRequest newReq = MpnRequest
                    .activateSubscription(
                            coalescing,
                            deviceId,
                            subscriptionId,
                            format,
                            trigger
                    );

            return newReq;
        }
        
        assert req.getType() == MpnRequestType.ModifySubscription;
        assert !coalescing;
        
        return MpnRequest.withResolvedValues(req, format, trigger);
    }
    
    /**
     * Refuses a value longer than the configured maximum for the property; a length equal to the
     * limit passes. With a maximum of 64, a 64-character value is accepted and a 65-character one
     * is refused. A failure reading the limit becomes a RequestFailureException carrying the
     * database message, marking it as a server fault rather than a client refusal. limits must be
     * non-null.
     */
    private void checkLength(SizeableProperty property, int length)
            throws RequestFailureException, RefusedRequestException {
        try {
            int maxLength = this.limits.getMaxLength(property);
            if (length > maxLength) {
                throw new RefusedRequestException(
                        lookupString(17442, 10411) + property.getPropertyName() + lookupString(17423, -7692),
                        ErrorCode.PROPERTY_TOO_LONG);
            }
        } catch (MpnDbException e) {
            throw new RequestFailureException(lookupString(17454, 25242) + e.getMessage(), 
                    e);
        }
    }
    
    /**
     * Walks a parsed notification format recursively and returns a rebuilt copy. Booleans and
     * numbers are returned as they are, strings go through resolveTemplate, and lists and maps are
     * rebuilt with every element, key and value resolved the same way. Any other value type fails
     * the request. Because keys are resolved too, two keys that resolve to the same text end up as
     * one entry in the new map.
     */
    @SuppressWarnings("unchecked")
    private Object resolveValue(Object orig, List<String> itemFields, String groupName, String schemaName,
            SessionContext reqParams, String adapterSet, Map<String, String> lookupCache,
            SessionLogger sessionLogger)
                throws RefusedRequestException, RequestFailureException, MetadataRequestException {
        // Null stays null, whether it is an element of a list or a map key or value.
        if (orig == null) {
            return null;
        }
        
        if (Boolean.class.isAssignableFrom(orig.getClass())) {
            return orig;
        }
        else if (Number.class.isAssignableFrom(orig.getClass())) {
            return orig;
        }
        else if (String.class.isAssignableFrom(orig.getClass())) {
            return resolveTemplate((String) orig, itemFields, groupName, schemaName,
                    reqParams, adapterSet, lookupCache, sessionLogger);
        }
        else if (List.class.isAssignableFrom(orig.getClass())) {
            
            List<Object> origList = (List<Object>) orig;
            
            // Elements are added in the original order, so list positions are preserved.
            List<Object> newList = new ArrayList<Object>(origList.size());
            
            for (Object value : origList) {
                Object newValue;
                newValue = resolveValue(value, itemFields, groupName, schemaName,
                        reqParams, adapterSet, lookupCache, sessionLogger);
                newList.add(newValue);
            }
            
            return newList;
        }
        else if (Map.class.isAssignableFrom(orig.getClass())) {
            
            Map<Object, Object> origMap = (Map<Object, Object>) orig;
            
            // The new map is a HashMap, so whatever iteration order the original map had is not
            // kept.
            Map<Object, Object> newMap = new HashMap<Object, Object>(origMap.size());
            
            for (Map.Entry<Object, Object> entry : origMap.entrySet()) {
                Object newKey;
                Object newValue;
                newKey = resolveValue(entry.getKey(), itemFields, groupName, schemaName,
                        reqParams, adapterSet, lookupCache, sessionLogger);
                newValue = resolveValue(entry.getValue(), itemFields, groupName, schemaName,
                        reqParams, adapterSet, lookupCache, sessionLogger);
                newMap.put(newKey, newValue);
            }
            
            return newMap;
        }
        else {
            // The class of the unsupported value is appended to the message.
            throw new RequestFailureException(
                    lookupString(17410, -31524) + orig.getClass(), 
                    true);
        }
    }
    
    /**
     * The texts that resolveTemplate puts in place of a reference to the n-th field, by position
     * and by name.
     */
    public static String[] fieldReferences(int n) {
        // Index 0 matches the text resolveTemplate writes for ordinal references and index 1 the
        // text for named references; both are built from the same lookupString calls, so changing
        // one side means changing the other.
        return new String[] { lookupString(17417, 19974) + n, lookupString(17451, 5772) + n };
    }

    /**
     * Replaces each field placeholder in one template string with a reference to that field's
     * position among the subscribed fields, then lets FormatTemplate.fill produce the final text.
     * A slot list with one entry per subscribed field collects the replacement texts, and slots
     * never referenced stay null. Output positions are 1-based: a named reference to the second
     * subscribed field and an ordinal reference to field 2 both yield their prefix followed by 2.
     */
    private String resolveTemplate(String notificationFormat, List<String> itemFields,
            String groupName, String schemaName, SessionContext reqParams,
            String adapterSet, Map<String, String> lookupCache, SessionLogger sessionLogger)
                throws RefusedRequestException, RequestFailureException, MetadataRequestException {
        
        if (notificationFormat == null) {
            return null;
        }
        
        String realNotificationFormat = notificationFormat;
        
        FormatTemplate parser = new FormatTemplate(realNotificationFormat);
        
        // A template without placeholders is returned unchanged, without consulting the metadata
        // provider.
        if (parser.getPlaceholders().size() == 0) {
            // no replace to support
            return notificationFormat;
        }
        
        MetadataProvider provider = reqParams.getMetadataProvider();
        
        // Placeholders write into the slot of the field they refer to, so two placeholders for the
        // same field overwrite the same slot.
        List<String> replaceValues = new ArrayList<String>(itemFields.size());
        for (int index = 0; index < itemFields.size(); index ++) {
            replaceValues.add(null);
        }
        
        for (Placeholder e : parser.getPlaceholders()) {
            
            String replaceValue;
            int index;
            String fieldName;
            switch (e.kind) {
            // Ordinal references are 1-based: with three subscribed fields, index 3 fills slot 2,
            // while index 4 is refused as pointing past the last field.
            case FIELD_ORDINAL:
                index = e.index;
                
                if (index > itemFields.size()) {
                    throw new RefusedRequestException(
                            lookupString(17433, -22933) + index + lookupString(17418, 11190),
                            ErrorCode.INVALID_FIELD_REFERENCE );
                }
                
                // set value
                replaceValue = lookupString(17417, 19974) + index;
                
                replaceValues.set(index - 1, replaceValue);
                
                break;
                
            case FIELD_NAME:
                // A name already resolved during this buildSubscription call is taken from the
                // cache and skips the provider.
                fieldName = lookupCache.get(e.fieldName);
                
                if (fieldName == null) {
                    // Placeholders whose name has this prefix set no slot and are never cached, so
                    // the prefix test repeats each time such a name appears.
                    if (e.fieldName.startsWith(lookupString(17412, 10679))) {
                        // names with this prefix are skipped
                        continue;
                    }
                    else {
                        try
                        {
                            // resolve the name
                            String[] fieldsFound = provider.resolveFieldNames(reqParams.getUser(),
                                    adapterSet, groupName, schemaName, e.fieldName);

                            if (fieldsFound.length != 1) {
                                throw new RefusedRequestException(
                                        lookupString(17449, 5173) + e.fieldName
                                        + lookupString(17436, 19112),
                                        ErrorCode.INVALID_FIELD_REFERENCE );
                            }

                            // get the only returned field
                            fieldName = fieldsFound[0];

                            lookupCache.put(e.fieldName, fieldName);
                        }
                        catch (MetadataProviderException e1) {
                            throw new RequestFailureException(e1.getMessage(), e1);
                        }
                        catch (ItemsException e1) {
                            sessionLogger.warn(lookupString(17450, -4119), e1 );
                            throw new RefusedRequestException(
                                    e1.getMessage(), ErrorCode.ITEMS_ERROR );
                        }
                        catch (SchemaException e1) {
                            sessionLogger.warn(lookupString(17422, -8584), e1);
                            throw new RefusedRequestException(
                                    e1.getMessage(), ErrorCode.SCHEMA_ERROR );
                        }
                    }
                }
                
                // position of the field among the subscribed fields
                index = itemFields.indexOf(fieldName);
                // The resolved name must be one of the subscribed fields. With fields [bid, ask],
                // a name resolving to ask gives index 1, and slot 1 gets the named form followed
                // by 2.
                if (index < 0) {
                    throw new RefusedRequestException(
                            lookupString(17424, -21445) + e.fieldName + lookupString(17408, 3363),
                            ErrorCode.INVALID_FIELD_REFERENCE );
                }
                
                // set value
                replaceValue = lookupString(17451, 5772) + (index + 1);
                
                replaceValues.set(index, replaceValue);
                
                break;
                
            default:
                break;
            }
            
        }
        
        // now replace the parameter with the selected values
        realNotificationFormat = parser.fill(itemFields, replaceValues).toString();
        
        return realNotificationFormat;
    }

	/**
	 * Decodes an entry of the string table, caching the result.
	 */
	private static String lookupString(int hash, int xor) {
		// The first argument, XORed with 0x440a and cut to 16 bits, picks the table slot; for
		// example 17408 ^ 0x440a gives 10. The second argument seeds the character decoding. Slots
		// only go up to 41, so any result of 42 or more throws ArrayIndexOutOfBoundsException.
		hash = (hash ^ 0x440a) & 0x0000ffff; // index into the string table
		// Decoding happens only on the first request for a slot; a slot with no table entry caches
		// nothing and returns null on every call.
		if (stringCache[hash] == null && stringTable[hash] != null) {
			char[] chars_ = stringTable[hash].toCharArray();

			int key;
			// The low byte of the first encoded character selects the key through this fixed
			// table, with 255 falling to the default.
			switch (chars_[0] & 0xff) {
			case 0: key = 79; break;
			case 1: key = 164; break;
			case 2: key = 218; break;
			case 3: key = 96; break;
			case 4: key = 77; break;
			case 5: key = 188; break;
			case 6: key = 201; break;
			case 7: key = 91; break;
			case 8: key = 1; break;
			case 9: key = 198; break;
			case 10: key = 219; break;
			case 11: key = 215; break;
			case 12: key = 144; break;
			case 13: key = 134; break;
			case 14: key = 229; break;
			case 15: key = 216; break;
			case 16: key = 193; break;
			case 17: key = 238; break;
			case 18: key = 67; break;
			case 19: key = 143; break;
			case 20: key = 227; break;
			case 21: key = 184; break;
			case 22: key = 170; break;
			case 23: key = 81; break;
			case 24: key = 156; break;
			case 25: key = 50; break;
			case 26: key = 12; break;
			case 27: key = 146; break;
			case 28: key = 107; break;
			case 29: key = 124; break;
			case 30: key = 98; break;
			case 31: key = 17; break;
			case 32: key = 189; break;
			case 33: key = 51; break;
			case 34: key = 174; break;
			case 35: key = 133; break;
			case 36: key = 136; break;
			case 37: key = 138; break;
			case 38: key = 153; break;
			case 39: key = 80; break;
			case 40: key = 251; break;
			case 41: key = 71; break;
			case 42: key = 4; break;
			case 43: key = 148; break;
			case 44: key = 139; break;
			case 45: key = 89; break;
			case 46: key = 203; break;
			case 47: key = 29; break;
			case 48: key = 187; break;
			case 49: key = 32; break;
			case 50: key = 39; break;
			case 51: key = 176; break;
			case 52: key = 172; break;
			case 53: key = 9; break;
			case 54: key = 33; break;
			case 55: key = 74; break;
			case 56: key = 70; break;
			case 57: key = 63; break;
			case 58: key = 43; break;
			case 59: key = 66; break;
			case 60: key = 24; break;
			case 61: key = 236; break;
			case 62: key = 6; break;
			case 63: key = 60; break;
			case 64: key = 45; break;
			case 65: key = 112; break;
			case 66: key = 210; break;
			case 67: key = 109; break;
			case 68: key = 122; break;
			case 69: key = 252; break;
			case 70: key = 204; break;
			case 71: key = 62; break;
			case 72: key = 135; break;
			case 73: key = 192; break;
			case 74: key = 13; break;
			case 75: key = 35; break;
			case 76: key = 54; break;
			case 77: key = 205; break;
			case 78: key = 129; break;
			case 79: key = 222; break;
			case 80: key = 27; break;
			case 81: key = 127; break;
			case 82: key = 240; break;
			case 83: key = 196; break;
			case 84: key = 182; break;
			case 85: key = 86; break;
			case 86: key = 250; break;
			case 87: key = 118; break;
			case 88: key = 206; break;
			case 89: key = 155; break;
			case 90: key = 113; break;
			case 91: key = 150; break;
			case 92: key = 166; break;
			case 93: key = 119; break;
			case 94: key = 55; break;
			case 95: key = 44; break;
			case 96: key = 234; break;
			case 97: key = 106; break;
			case 98: key = 97; break;
			case 99: key = 141; break;
			case 100: key = 16; break;
			case 101: key = 37; break;
			case 102: key = 243; break;
			case 103: key = 157; break;
			case 104: key = 244; break;
			case 105: key = 105; break;
			case 106: key = 72; break;
			case 107: key = 78; break;
			case 108: key = 211; break;
			case 109: key = 248; break;
			case 110: key = 145; break;
			case 111: key = 241; break;
			case 112: key = 88; break;
			case 113: key = 92; break;
			case 114: key = 110; break;
			case 115: key = 116; break;
			case 116: key = 199; break;
			case 117: key = 46; break;
			case 118: key = 48; break;
			case 119: key = 185; break;
			case 120: key = 212; break;
			case 121: key = 253; break;
			case 122: key = 194; break;
			case 123: key = 31; break;
			case 124: key = 25; break;
			case 125: key = 69; break;
			case 126: key = 38; break;
			case 127: key = 165; break;
			case 128: key = 61; break;
			case 129: key = 183; break;
			case 130: key = 246; break;
			case 131: key = 100; break;
			case 132: key = 94; break;
			case 133: key = 147; break;
			case 134: key = 181; break;
			case 135: key = 123; break;
			case 136: key = 197; break;
			case 137: key = 242; break;
			case 138: key = 168; break;
			case 139: key = 125; break;
			case 140: key = 99; break;
			case 141: key = 158; break;
			case 142: key = 171; break;
			case 143: key = 36; break;
			case 144: key = 159; break;
			case 145: key = 160; break;
			case 146: key = 152; break;
			case 147: key = 49; break;
			case 148: key = 140; break;
			case 149: key = 149; break;
			case 150: key = 175; break;
			case 151: key = 223; break;
			case 152: key = 163; break;
			case 153: key = 101; break;
			case 154: key = 255; break;
			case 155: key = 213; break;
			case 156: key = 161; break;
			case 157: key = 132; break;
			case 158: key = 68; break;
			case 159: key = 26; break;
			case 160: key = 190; break;
			case 161: key = 8; break;
			case 162: key = 42; break;
			case 163: key = 228; break;
			case 164: key = 231; break;
			case 165: key = 195; break;
			case 166: key = 53; break;
			case 167: key = 73; break;
			case 168: key = 249; break;
			case 169: key = 226; break;
			case 170: key = 7; break;
			case 171: key = 230; break;
			case 172: key = 173; break;
			case 173: key = 34; break;
			case 174: key = 177; break;
			case 175: key = 41; break;
			case 176: key = 15; break;
			case 177: key = 47; break;
			case 178: key = 154; break;
			case 179: key = 28; break;
			case 180: key = 21; break;
			case 181: key = 117; break;
			case 182: key = 2; break;
			case 183: key = 128; break;
			case 184: key = 87; break;
			case 185: key = 95; break;
			case 186: key = 178; break;
			case 187: key = 20; break;
			case 188: key = 235; break;
			case 189: key = 202; break;
			case 190: key = 214; break;
			case 191: key = 18; break;
			case 192: key = 130; break;
			case 193: key = 0; break;
			case 194: key = 131; break;
			case 195: key = 65; break;
			case 196: key = 247; break;
			case 197: key = 239; break;
			case 198: key = 167; break;
			case 199: key = 254; break;
			case 200: key = 217; break;
			case 201: key = 221; break;
			case 202: key = 64; break;
			case 203: key = 56; break;
			case 204: key = 245; break;
			case 205: key = 5; break;
			case 206: key = 23; break;
			case 207: key = 52; break;
			case 208: key = 209; break;
			case 209: key = 169; break;
			case 210: key = 191; break;
			case 211: key = 115; break;
			case 212: key = 108; break;
			case 213: key = 58; break;
			case 214: key = 30; break;
			case 215: key = 179; break;
			case 216: key = 151; break;
			case 217: key = 208; break;
			case 218: key = 225; break;
			case 219: key = 233; break;
			case 220: key = 40; break;
			case 221: key = 84; break;
			case 222: key = 186; break;
			case 223: key = 207; break;
			case 224: key = 104; break;
			case 225: key = 19; break;
			case 226: key = 137; break;
			case 227: key = 200; break;
			case 228: key = 102; break;
			case 229: key = 220; break;
			case 230: key = 162; break;
			case 231: key = 142; break;
			case 232: key = 14; break;
			case 233: key = 82; break;
			case 234: key = 22; break;
			case 235: key = 232; break;
			case 236: key = 126; break;
			case 237: key = 111; break;
			case 238: key = 10; break;
			case 239: key = 120; break;
			case 240: key = 114; break;
			case 241: key = 83; break;
			case 242: key = 59; break;
			case 243: key = 85; break;
			case 244: key = 76; break;
			case 245: key = 90; break;
			case 246: key = 57; break;
			case 247: key = 180; break;
			case 248: key = 237; break;
			case 249: key = 103; break;
			case 250: key = 3; break;
			case 251: key = 121; break;
			case 252: key = 93; break;
			case 253: key = 224; break;
			case 254: key = 11; break;
			default: key = 75; break;
			}

			// Get lower and upper bytes from seed, shifted by the key
			int l = (xor & 0x000000ff) - key;
			// Each seed byte is reduced by the key modulo 256; a low byte of 16 with key 79 gives
			// 16 - 79 + 256 = 193. A negative second argument works through its low 16 bits, so -1
			// gives 255 for both bytes.
			if (l < 0) l += 0x100;
			int u = ((xor & 0x0000ffff) >>> 8) - key;
			if (u < 0) u += 0x100;

			// For each character
			for (int i = 0; i < chars_.length; i++)
				if (i % 2 == 0) {
					// Even and odd positions use separate running keys. After each character the
					// key is rotated right by three bits within a byte and XORed with the
					// just-decoded character, so each output character depends on the earlier ones
					// of the same parity.
					chars_[i] ^= l;
					l = ((l >>> 3 | l << 5) ^ chars_[i]) & 0x000000ff;
				} else {
					chars_[i] ^= u;
					u = ((u >>> 3 | u << 5) ^ chars_[i]) & 0x000000ff;
				}
			
			// Interning makes every later call for this slot return the same String instance taken
			// from the cache.
			stringCache[hash] = new String(chars_).intern();
		}
		return stringCache[hash];
	}

	/**
	 * Encoded entries indexed by slot, filled once by the static initializer; slots it does not
	 * reach stay null.
	 */
	private static final String[] stringTable;

	/**
	 * Decoded strings indexed by the same slots, filled lazily by lookupString.
	 */
	private static final String[] stringCache;

	// decodes the string table, stored as two blocks of length-prefixed pieces
	static {
		// Both arrays have 42 slots, so at most 42 pieces can be stored across the two blocks.
		String[] table = new String[42];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		// Length of the first piece of the first block; each later piece length is read from the
		// character just before that piece.
		char pieceLength = '\u0016';
		int salt = 42;
		int index = -1;
		while (dataLength > 0) {
			index++;
			// index is advanced past the length character before the piece is taken; starting from
			// -1 makes the first piece begin at position 0.
			char[] chars = data.substring(index, index + pieceLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// Each character is XORed with the block's salt combined with a mask that repeats
				// every seven positions; position 0 uses 42 ^ 111 = 69 in the first block and 43 ^
				// 111 = 68 in the second.
				switch (i % 7) {
				case 0: mask = 111; break;
				case 1: mask = 1; break;
				case 2: mask = 64; break;
				case 3: mask = 17; break;
				case 4: mask = 97; break;
				case 5: mask = 64; break;
				default: mask = 10; break;
				}
				chars[i] = (char) (chars[i] ^ (salt ^ mask));
			}
			table[count++] = new String(chars).intern();
			// After the piece, index points at the next length character. Running off the end of
			// the first block switches to the second, and running off the second ends the loop.
			index += pieceLength;
			if (index < dataLength) {
				pieceLength = data.charAt(index);
			} else if (salt == 42) {
				// the second block uses its own salt
				data = "";
				dataLength = data.length();
				// The second block restarts at position 0 with its own first piece length of 18
				// and salt 43; the salt value also records which block is being read.
				pieceLength = '\u0012';
				salt = 43;
				index = -1;
			} else {
				break;
			}
		}
		// Pieces are stored in read order, so slot numbers follow their order across the two
		// blocks.
		stringTable = table;
		stringCache = new String[42];
	}
    
}
