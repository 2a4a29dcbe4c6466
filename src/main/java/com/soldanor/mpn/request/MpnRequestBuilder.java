/*
 * Turns a raw client MPN command into a validated MpnRequest, then later resolves the field
 * references inside an activation or modification request's trigger and notification format.
 * createRequest branches on the command kind (device registration, activation, modification,
 * deactivation, device-only operation), checks presence rules and per-property length limits, and
 * calls one MpnRequest factory per branch. resolveSubscription walks the trigger and format
 * through resolveValue and resolveTemplate, which ask the session's metadata provider for field
 * names and rewrite them as positional references. All error texts come from decode, which decodes
 * a static message table built once at class load and caches each entry.
 */
package com.soldanor.mpn.request;

import com.soldanor.metadata.provider.MetadataRequestException;
import com.soldanor.metadata.provider.MetadataProviderException;
import com.soldanor.metadata.provider.MetadataProvider;
import com.soldanor.requests.BadRequestException;
import com.soldanor.requests.MpnRequestType;
import com.soldanor.requests.RequestFailureException;
import com.soldanor.requests.MpnRequest;
import com.soldanor.requests.RefusedRequestException;
import com.soldanor.util.Params;
import com.soldanor.util.log.SessionLogger;
import com.soldanor.session.tables.ItemInfo;
import com.soldanor.session.tables.SessionContext;
import com.soldanor.session.tables.TableInfo;
import com.soldanor.session.tables.TableRequest;
import com.soldanor.interfaces.metadata.ItemsException;
import com.soldanor.interfaces.metadata.SchemaException;
import com.soldanor.mpn.CommandQueue;
import com.soldanor.mpn.format.FormatTemplate;
import com.soldanor.mpn.format.Enums;
import com.soldanor.mpn.format.NotificationFormats;
import com.soldanor.mpn.format.Placeholder;
import com.soldanor.mpndb.MpnDbException;
import com.soldanor.mpndb.MpndbConfig;
import com.soldanor.mpndb.enums.PlatformType;
import com.soldanor.mpndb.enums.SubscriptionStatus;
import com.soldanor.mpndb.types.SizeableProperty;
import com.soldanor.protocol.ErrorCode;
import com.soldanor.protocol.MpnCommand;
import com.soldanor.protocol.TableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This is a helper class for MPN operations. It deals with composing and validating
 * an {@link MpnRequest} instance based on the provided parameters, also performing the expression
 * and template resolution. A method is also available for resolving an already built {@link MpnRequest} instance.
 */
public class MpnRequestBuilder {
    private static final int MAX_ITEMS = 16;
    /**
     * Upper bound passed to Params.toBoundedText when reading the platform name before it is
     * matched against PlatformType constants.
     */
    private static final int MAX_PLATFORM_LENGTH = 8;
    /**
     * Upper bound passed to Params.toBoundedText when reading a deactivation status filter.
     */
    private static final int MAX_STATUS_LENGTH = 12;
    private static final char[] SEPARATOR_CHARS = {'_'};
    /**
     * Source of the per-property length limits and of the known-application check; when it is
     * null, createRequest refuses every command.
     */
    private CommandQueue queue;
    /**
     * Limits read from the queue at construction; checkLength relies on it being non-null, which
     * holds because createRequest returns early on a null queue before any length check.
     */
    private MpndbConfig propertyLimits;

    /** Encoded message texts, decoded lazily by {@link #decode(int, int)}. */
    private static final String[] encoded;
    /** Already decoded message texts. */
    private static final String[] cache;

    static {
        // Builds the encoded message table: it reads length-prefixed chunks from a packed text,
        // XORs each character, and stores each chunk as one entry. It then repeats the pass once
        // more on a second packed text with a different mask, so both blocks land in the same
        // array in order.
        String[] decoded = new String[42];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first chunk in the current block; later chunk lengths are read from the
        // character that precedes each chunk.
        int chunkLength = '#';
        int mask = 40;
        boolean lastBlock = false;
        int pos = -1;
        while (true) {
            pos++;
            // pos is pre-incremented past the length character, so the substring starts at the
            // chunk's first payload character.
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                // The per-character key cycles through seven constants by position mod 7 and is
                // combined with the block's mask before XOR.
                switch (index % 7) {
                    case 0: key = 85; break;
                    case 1: key = 110; break;
                    case 2: key = 124; break;
                    case 3: key = 94; break;
                    case 4: key = 69; break;
                    case 5: key = 90; break;
                    default: key = 102; break;
                }
                chars[index] = (char) (chars[index] ^ (mask ^ key));
                index++;
            } while (index < chars.length);
            // Entries are interned and stored in reading order, so an entry's array index is its
            // position across both blocks.
            decoded[count++] = new String(chars).intern();
            // Advances past the chunk; if text remains, the character there is the next chunk's
            // length and the loop reads again from the same block.
            if ((pos += chunkLength) < packedLength) {
                // each following chunk is prefixed by its length
                chunkLength = packed.charAt(pos);
                continue;
            }
            // The second block is the last; once it is exhausted the loop ends.
            if (lastBlock) {
                break;
            }
            // Switches to the second block: new packed text, its own first chunk length, a
            // different mask, and pos reset so the pre-increment lands on index 0.
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0017';
            pos = -1;
            mask = 30;
            lastBlock = true;
        }
        // decode only reads these entries; cache has the same size so each decoded index has its
        // own slot.
        encoded = decoded;
        cache = new String[42];
    }

    public MpnRequestBuilder(CommandQueue queue) {
        this.queue = queue;
        // With a null queue the limits stay null too; this is consistent only because
        // createRequest refuses before calling checkLength.
        this.propertyLimits = queue == null ? null : this.queue.getLimits();
    }

    /**
     * Validates the command and builds the matching MpnRequest. Each branch checks length limits
     * on the raw parameter before converting it with Params.toText, and the first failed rule ends
     * the call with an exception. BadRequestException marks malformed input,
     * RefusedRequestException carries a protocol ErrorCode, and RequestFailureException is raised
     * when limits cannot be read.
     */
    public MpnRequest createRequest(TableList subscriptions, MpnCommand request)
            throws BadRequestException, RefusedRequestException, RequestFailureException {
        // Without a queue there are no limits or applications to check against, so every command
        // is refused as unavailable.
        if (queue == null) {
            throw new RefusedRequestException(decode(8806, 14923), ErrorCode.MPN_UNAVAILABLE);
        }

        if (request.isDeviceRegistration()) {
            // registration
            String platformStr = Params.toBoundedText(request.getPlatform(), MAX_PLATFORM_LENGTH);
            // A null from the bounded conversion is treated as a missing platform.
            if (platformStr == null) {
                throw new BadRequestException(decode(8803, 2317));
            }
            PlatformType platform;
            // The platform text must match a PlatformType constant exactly; any other text is
            // refused with INVALID_PLATFORM rather than rejected as malformed.
            try {
                platform = PlatformType.valueOf(platformStr);
            } catch (IllegalArgumentException e) {
                throw new RefusedRequestException(decode(8768, -15516), ErrorCode.INVALID_PLATFORM);
            }

            if (request.getApplicationId() == null) {
                throw new BadRequestException(decode(8795, -27958));
            }
            // The length is checked on the raw parameter, before conversion, against the
            // APPLICATION_ID limit.
            checkLength(SizeableProperty.APPLICATION_ID, request.getApplicationId().length());
            String appId = Params.toText(request.getApplicationId());

            // The application must already be configured on the queue for this platform; otherwise
            // the registration is refused.
            if (!queue.hasApplication(platform, appId)) {
                throw new RefusedRequestException(decode(8807, 32003), ErrorCode.UNKNOWN_APPLICATION);
            }

            if (request.getDeviceToken() == null) {
                throw new BadRequestException(decode(8791, 5872));
            }
            checkLength(SizeableProperty.DEVICE_TOKEN, request.getDeviceToken().length());
            String deviceToken = Params.toText(request.getDeviceToken());
            String newDeviceToken = null;

            // A new token is validated with the same DEVICE_TOKEN limit as the current one and is
            // left null when absent.
            if (request.getNewDeviceToken() != null) {
                checkLength(SizeableProperty.DEVICE_TOKEN, request.getNewDeviceToken().length());

                newDeviceToken = Params.toText(request.getNewDeviceToken());
            }

            // The platform is passed on as the validated text, not as the enum value.
            return MpnRequest.registerDevice(platformStr, appId, deviceToken, newDeviceToken);
        } else if (request.isActivation()) {
            // subscription activation
            if (request.getDeviceId() != null) {
                checkLength(SizeableProperty.DEVICE_ID, request.getDeviceId().length());

                String deviceId = Params.toText(request.getDeviceId()),
                        subscriptionId = null;
                boolean coalescing = false;

                // A subscription id and a coalescing flag cannot both be given in one activation.
                if (request.getSubscriptionId() != null && request.getCoalescing() != null) {
                    throw new BadRequestException(decode(8773, 14773));
                }

                if (request.getSubscriptionId() != null) {
                    checkLength(SizeableProperty.SUBSCRIPTION_ID, request.getSubscriptionId().length());

                    subscriptionId = Params.toText(request.getSubscriptionId());
                } else if (request.getCoalescing() != null) {
                    // Boolean.parseBoolean yields true only for "true" in any letter case; for
                    // example "TRUE" gives true while "yes" or a null result gives false.
                    coalescing = Boolean.parseBoolean(Params.toBoundedText(request.getCoalescing(), 4));
                }

                // Activation needs the table that describes the subscription to activate.
                if (subscriptions == null) {
                    throw new BadRequestException(decode(8800, 13900));
                }
                // Only the first table is used; a second one makes the request malformed.
                Iterator<?> iterator = subscriptions.getTables();
                TableRequest tableRequest = (TableRequest) iterator.next();

                if (iterator.hasNext()) {
                    throw new BadRequestException(decode(8776, -20283));
                }
                TableInfo tableInfo = tableRequest.getTableInfo();
                if (tableInfo == null) {
                    throw new BadRequestException(decode(8797, -13264));
                }
                // Group, items, schema and fields are all checked here because activation carries
                // the full subscription definition; at least one item and one field are required.
                checkLength(SizeableProperty.GROUP_ID, tableInfo.getGroup().length());

                if (tableInfo.getItems() == null || tableInfo.getItems().length == 0) {
                    throw new RefusedRequestException(decode(8775, -24635), ErrorCode.INVALID_SUBSCRIPTION);
                }
                for (ItemInfo item : tableInfo.getItems()) {
                    checkLength(SizeableProperty.ITEM_NAME, item.getItem().name.length());
                }

                checkLength(SizeableProperty.SCHEMA_NAME, tableInfo.getSchema().length());

                if (tableInfo.getFields() == null || tableInfo.getFields().length == 0) {
                    throw new RefusedRequestException(decode(8793, -23523), ErrorCode.INVALID_SUBSCRIPTION);
                }
                for (String field : tableInfo.getFields()) {
                    checkLength(SizeableProperty.FIELD, field.length());
                }

                // Activation is accepted only when no snapshot length is set and no snapshot is
                // requested; otherwise the request falls through to the BadRequestException
                // further down.
                if (tableInfo.getSnapshotLength() == null && !tableInfo.isSnapshotRequested()) {
                    String triggerExpr = null;
                    // The trigger is optional, but when given it must not be empty after
                    // conversion.
                    if (request.getTrigger() != null) {
                        checkLength(SizeableProperty.TRIGGER_EXP, request.getTrigger().length());

                        triggerExpr = Params.toText(request.getTrigger());
                        if (triggerExpr.isEmpty()) {
                            throw new RefusedRequestException(decode(8785, -27431), ErrorCode.INVALID_TRIGGER);
                        }
                    }

                    // The notification format is required for activation; it is parsed as JSON
                    // into a map, and an empty map is refused with INVALID_FORMAT.
                    if (request.getNotificationFormat() != null) {
                        checkLength(SizeableProperty.NOTIFICATION_FORMAT, request.getNotificationFormat().length());

                        String jsonStr = Params.toText(request.getNotificationFormat());
                        assert jsonStr != null;
                        Map<String, Object> format = NotificationFormats.parse(jsonStr);
                        if (format.isEmpty()) {
                            throw new RefusedRequestException(decode(8772, -14012), ErrorCode.INVALID_FORMAT);
                        }

                        // The format and trigger are still unresolved here; resolveSubscription
                        // later rewrites their field references.
                        return MpnRequest.activateSubscription(coalescing, deviceId, subscriptionId, format, triggerExpr);
                    }
                    // Reached when no notification format was supplied.
                    throw new RefusedRequestException(decode(8804, -31677), ErrorCode.INVALID_FORMAT);
                }
                // Reached when the table asks for a snapshot.
                throw new BadRequestException(decode(8788, -25160));
            }
            // Reached when the device id is missing, since every activation step above depends on
            // it.
            throw new BadRequestException(decode(8779, -802));
        } else if (request.isModification()) {
            // subscription modification
            String deviceId = null, subscriptionId = null;

            // Modification requires both a device id and a subscription id; a missing subscription
            // id ends at the BadRequestException after this block.
            if (request.getDeviceId() != null) {
                checkLength(SizeableProperty.DEVICE_ID, request.getDeviceId().length());

                deviceId = Params.toText(request.getDeviceId());
            } else {
                throw new BadRequestException(decode(8790, -612));
            }

            if (request.getSubscriptionId() != null) {
                checkLength(SizeableProperty.SUBSCRIPTION_ID, request.getSubscriptionId().length());

                subscriptionId = Params.toText(request.getSubscriptionId());

                // Coalescing cannot be changed by a modification.
                if (request.getCoalescing() != null) {
                    throw new BadRequestException(decode(8797, -13264));
                }

                // The table only names group and schema; items, fields and snapshot length must
                // all be absent.
                if (subscriptions == null) {
                    throw new BadRequestException(decode(8770, 29751));
                }
                Iterator<?> iterator = subscriptions.getTables();
                TableRequest tableRequest = (TableRequest) iterator.next();

                if (iterator.hasNext()) {
                    throw new BadRequestException(decode(8777, -32236));
                }
                TableInfo tableInfo = tableRequest.getTableInfo();
                if (tableInfo == null) {
                    throw new BadRequestException(decode(8797, -13264));
                }

                checkLength(SizeableProperty.GROUP_ID, tableInfo.getGroup().length());

                // Items and fields come from the existing subscription, so supplying them here is
                // rejected.
                if (tableInfo.getItems() != null) {
                    throw new BadRequestException(decode(8783, -2254));
                }

                checkLength(SizeableProperty.SCHEMA_NAME, tableInfo.getSchema().length());

                if (tableInfo.getFields() != null) {
                    throw new BadRequestException(decode(8781, 491));
                }

                if (tableInfo.getSnapshotLength() != null) {
                    throw new BadRequestException(decode(8774, -25612));
                }
                assert !tableInfo.isSnapshotRequested();

                boolean hasTrigger;
                String triggerExpr;
                // hasTrigger tells "leave the trigger unchanged" (false) apart from "set or clear
                // it" (true); for example an empty trigger text gives hasTrigger true with a null
                // expression.
                if (request.getTrigger() != null) {
                    checkLength(SizeableProperty.TRIGGER_EXP, request.getTrigger().length());

                    triggerExpr = Params.toText(request.getTrigger());
                    if (triggerExpr.isEmpty()) {
                        // an empty trigger clears the current one
                        triggerExpr = null;
                    }
                    hasTrigger = true;
                } else {
                    hasTrigger = false;
                    triggerExpr = null;
                }

                boolean hasFormat;
                Map<String, Object> format;

                // The same rule applies to the format, except that an empty parsed format is
                // refused instead of clearing the current one.
                if (request.getNotificationFormat() != null) {
                    checkLength(SizeableProperty.NOTIFICATION_FORMAT, request.getNotificationFormat().length());

                    String jsonStr = Params.toText(request.getNotificationFormat());
                    assert jsonStr != null;
                    format = NotificationFormats.parse(jsonStr);

                    if (format.isEmpty()) {
                        throw new RefusedRequestException(decode(8804, -31677), ErrorCode.INVALID_FORMAT);
                    }
                    hasFormat = true;
                } else {
                    format = null;
                    hasFormat = false;
                }

                // The flags travel with the values so the receiver can tell an absent setting from
                // a cleared one.
                return MpnRequest.modifySubscription(deviceId, subscriptionId, hasFormat, format, hasTrigger, triggerExpr);
            }
            throw new BadRequestException(decode(8784, 11974));
        } else if (request.isDeactivation()) {
            // request on the device's subscriptions, optionally filtered by status
            String deviceId = null, subscriptionId = null;
            if (request.getDeviceId() != null) {
                checkLength(SizeableProperty.DEVICE_ID, request.getDeviceId().length());

                deviceId = Params.toText(request.getDeviceId());
            } else {
                throw new BadRequestException(decode(8790, -612));
            }

            // The subscription id is optional here; without it the request covers the device's
            // subscriptions, possibly narrowed by a status.
            if (request.getSubscriptionId() != null) {
                checkLength(SizeableProperty.SUBSCRIPTION_ID, request.getSubscriptionId().length());

                subscriptionId = Params.toText(request.getSubscriptionId());
            }

            String statusStr = null;
            // The status text is parsed only to validate it against SubscriptionStatus; the parsed
            // value is discarded and the text is passed on.
            if (request.getStatusFilter() != null) {
                statusStr = Params.toBoundedText(request.getStatusFilter(), MAX_STATUS_LENGTH);
                try {
                    Enums.parse(SubscriptionStatus.class, statusStr);
                } catch (IllegalArgumentException e) {
                    throw new BadRequestException(decode(8786, -16477));
                }
            }

            // A single subscription id and a status filter are mutually exclusive.
            if (subscriptionId != null && statusStr != null) {
                throw new BadRequestException(decode(8798, 16364));
            }

            return MpnRequest.deactivateSubscriptions(deviceId, subscriptionId, statusStr);
        } else if (request.isDeviceOperation()) {
            // request on the device only
            if (request.getDeviceId() != null) {
                // A device-only operation needs just the device id.
                checkLength(SizeableProperty.DEVICE_ID, request.getDeviceId().length());

                String deviceId = Params.toText(request.getDeviceId());
                return MpnRequest.deviceOperation(deviceId);
            }
            throw new BadRequestException(decode(8790, -612));
        } else {
            // Any command that matches none of the known kinds is rejected as malformed.
            throw new BadRequestException(decode(8796, -16938));
        }
    }

    /**
     * Resolves the given MpnRequest, returning a {@code MpnRequest} that will contain the expressions and templates
     * resolved.
     *
     * @param dataAdapterName The adapter name.
     * @param context The context used to look up field names.
     * @param tableRequest The table request.
     * @param request The activation or modification request to resolve.
     * @param logger Where lookup failures are reported.
     * @return a new MpnRequest with the trigger and the notification format resolved
     * @throws BadRequestException If the table request carries no table info
     * @throws RefusedRequestException If a template refers to an unknown or invalid field
     * @throws RequestFailureException If the field lookup fails or a value has an unsupported type
     * @throws MetadataRequestException If the field lookup cannot be performed
     */
    public MpnRequest resolveSubscription(String dataAdapterName, SessionContext context,
            TableRequest tableRequest, MpnRequest request,
            SessionLogger logger) throws BadRequestException, RefusedRequestException, RequestFailureException,
            MetadataRequestException {
        // Only activation and modification requests carry a trigger and format to resolve;
        // assertions guard the modification-only paths below.
        assert (request.getType() == MpnRequestType.ActivateSubscription
                || request.getType() == MpnRequestType.ModifySubscription);

        boolean coalescing = request.isCoalescing();
        String deviceId = request.getDeviceId(), subscriptionId = request.getSubscriptionId();
        // The table is re-read from the given table request rather than from the MpnRequest, so
        // group, schema and fields reflect the subscription being resolved.
        TableInfo tableInfo = tableRequest.getTableInfo();
        if (tableInfo == null) {
            throw new BadRequestException(decode(8797, -13264));
        }
        String groupId = Params.toText(tableInfo.getGroup());

        // The schema expression, not the checked schema name, is what the metadata provider
        // receives for field lookups.
        String schemaId = tableInfo.getSchemaExpression().expression;

        // The field list stays null when the table has no fields; otherwise it is a copy in
        // subscription order, and positional references are built from that order.
        LinkedList<String> fields = null;
        if (tableInfo.getFields() != null) {
            fields = new LinkedList<String>();
            Collections.addAll(fields, tableInfo.getFields());
        }

        String trigger;
        Map<String, Object> format;
        // Shared by trigger and format resolution so each distinct field name is looked up with
        // the provider at most once per call.
        Map<String, String> resolvedFieldNames = new HashMap<String, String>();

        // A request without a trigger can only be a modification that leaves the trigger
        // unchanged, so its null is passed through.
        if (request.hasTrigger()) {
            trigger = resolveTemplate(request.getTrigger(), fields, groupId, schemaId, context, dataAdapterName, resolvedFieldNames, logger);
        } else {
            assert request.getType() == MpnRequestType.ModifySubscription;

            trigger = request.getTrigger();
            assert trigger == null;
        }

        if (request.hasNotificationFormat()) {
            // The format is resolved as a nested value, so every string inside it, map keys
            // included, is treated as a template.
            format = (Map<String, Object>) resolveValue(request.getNotificationFormat(), fields, groupId, schemaId, context, dataAdapterName, resolvedFieldNames, logger);
        } else {
            assert request.getType() == MpnRequestType.ModifySubscription;

            format = request.getNotificationFormat();
            assert format == null;
        }

        // Activation gets a fresh request; modification keeps the original's other settings and
        // only swaps in the resolved format and trigger.
        if (request.getType() == MpnRequestType.ActivateSubscription) {
            return MpnRequest.activateSubscription(coalescing, deviceId, subscriptionId, format, trigger);
        } else {
            //ModifySubscription flow
            assert request.getType() == MpnRequestType.ModifySubscription;
            assert !coalescing;

            return MpnRequest.withResolvedValues(request, format, trigger);
        }
    }

    /**
     * Refuses a value longer than the configured maximum for the property; equal is allowed. For
     * example, with a limit of 64 a length of 64 passes and 65 is refused with PROPERTY_TOO_LONG.
     * A failure to read the limit becomes a RequestFailureException carrying the store's message.
     */
    private void checkLength(SizeableProperty property, int length) throws RequestFailureException, RefusedRequestException {
        try {
            if (length > propertyLimits.getMaxLength(property)) {
                throw new RefusedRequestException(decode(8805, -15724) + property.getPropertyName() + decode(8814, 31011),
                        ErrorCode.PROPERTY_TOO_LONG);
            }
        } catch (MpnDbException e) {
            throw new RequestFailureException(decode(8782, -32693) + e.getMessage(), e);
        }
    }

    /**
     * Recursively resolves a parsed JSON value: null, Boolean and Number are returned as they are,
     * strings go through resolveTemplate, and lists and maps are rebuilt with resolved contents.
     * Any other type fails the request, with its class in the message.
     */
    private Object resolveValue(Object value, List<String> fields, String groupId, String schemaId, SessionContext context, String dataAdapterName, Map<String, String> resolveCache, SessionLogger logger) throws RefusedRequestException, RequestFailureException, MetadataRequestException {
        if (value == null) {
            return null;
        } else if (Boolean.class.isAssignableFrom(value.getClass())) {
            return value;
        } else if (Number.class.isAssignableFrom(value.getClass())) {
            return value;
        } else if (String.class.isAssignableFrom(value.getClass())) {
            return this.resolveTemplate((String) value, fields, groupId, schemaId, context, dataAdapterName, resolveCache, logger);
        } else if (List.class.isAssignableFrom(value.getClass())) {
            // A new list is built with elements in their original order; the input list is not
            // changed.
            List<Object> resolvedElements = new ArrayList<Object>(((List<?>) value).size());
            for (Object element : (List<?>) value) {
                resolvedElements.add(this.resolveValue(element, fields, groupId, schemaId, context, dataAdapterName, resolveCache, logger));
            }
            return resolvedElements;
        } else if (Map.class.isAssignableFrom(value.getClass())) {
            // Keys are resolved like values; if two keys resolve to the same text, HashMap.put
            // keeps the entry processed last.
            Map<Object, Object> newMap = new HashMap<Object, Object>(((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object resolvedKey = this.resolveValue(entry.getKey(), fields, groupId, schemaId, context, dataAdapterName, resolveCache, logger);
                Object resolvedValue = this.resolveValue(entry.getValue(), fields, groupId, schemaId, context, dataAdapterName, resolveCache, logger);

                newMap.put(resolvedKey, resolvedValue);
            }
            return newMap;
        } else {
            // The failure is raised with the flag true and the unexpected class appended to the
            // message.
            throw new RequestFailureException(decode(8778, -692) + value.getClass(), true);
        }
    }

    /**
     * Rewrites each field reference in a template into a positional reference to the
     * subscription's fields. FIELD_NAME placeholders are resolved through the cache or the
     * metadata provider and then located in fields; FIELD_ORDINAL placeholders are range-checked.
     * The per-position replacements go into mergedFields, which FormatTemplate.fill combines with
     * the template.
     */
    private String resolveTemplate(String template, List<String> fields, String groupId, String schemaId, SessionContext context, String dataAdapterName, Map<String, String> resolveCache, SessionLogger logger) throws RefusedRequestException, RequestFailureException, MetadataRequestException {
        if (template == null) {
            return null;
        }

        // check the fields in the template
        FormatTemplate formatTemplate = new FormatTemplate(template);
        // A template with no placeholders is returned unchanged and the metadata provider is never
        // contacted.
        if (formatTemplate.getPlaceholders().size() == 0) {
            // nothing to resolve
            return template;
        }
        MetadataProvider provider = context.getMetadataProvider();

        // One slot per subscription field, all null at first; a slot gets a value only when some
        // placeholder refers to that field.
        List<String> mergedFields = new ArrayList<String>(fields.size());
        for (int i = 0; i < fields.size(); i++) {
            mergedFields.add(null);
        }

        for (Placeholder token : formatTemplate.getPlaceholders()) {
            switch (token.kind) {
                case FIELD_NAME: {
                    // resolve the field name
                    String fieldName = resolveCache.get(token.fieldName);
                    if (fieldName == null) {
                        // Names starting with a prefix from the message table are skipped
                        // entirely: no lookup, no slot is set, and the placeholder is left to
                        // fill.
                        if (token.fieldName.startsWith(decode(8769, -21546))) {
                            continue;
                        }
                        try {
                            // look up in the metadata provider
                            String[] fieldNamesFound = provider.resolveFieldNames(context.getUser(), dataAdapterName, groupId, schemaId, token.fieldName);
                            // Exactly one match is required; zero or several matches make the
                            // reference invalid.
                            if (fieldNamesFound.length != 1) {
                                throw new RefusedRequestException(decode(8771, 7525) + token.fieldName + decode(8787, 25237), ErrorCode.INVALID_FIELD_REFERENCE);
                            }
                            fieldName = fieldNamesFound[0];
                            // The cache keys on the name as written in the template and stores the
                            // provider's answer.
                            resolveCache.put(token.fieldName, fieldName);
                        } catch (MetadataProviderException e) {
                            throw new RequestFailureException(e.getMessage(), e);
                        } catch (ItemsException e) {
                            logger.warn(decode(8815, 19670), e);
                            throw new RefusedRequestException(e.getMessage(), ErrorCode.ITEMS_ERROR);
                        } catch (SchemaException e) {
                            logger.warn(decode(8801, -25375), e);
                            throw new RefusedRequestException(e.getMessage(), ErrorCode.SCHEMA_ERROR);
                        }
                    }
                    // The resolved name must be one of the subscription's fields; indexOf takes
                    // the first occurrence.
                    int fieldPos = fields.indexOf(fieldName);
                    if (fieldPos < 0) {
                        throw new RefusedRequestException(decode(8799, -11439) + token.fieldName + decode(8792, 27207), ErrorCode.INVALID_FIELD_REFERENCE);
                    }
                    // replace the field name with a field position
                    String str = decode(8780, 21547) + (fieldPos + 1);
                    mergedFields.set(fieldPos, str);
                    break;
                }
                case FIELD_ORDINAL: {
                    // check the field position
                    if (token.index <= fields.size()) {
                        String str = decode(8794, 15991) + token.index;
                        mergedFields.set(token.index - 1, str);
                    } else {
                        // invalid position
                        throw new RefusedRequestException(decode(8802, 8263) + token.index + decode(8789, 24542), ErrorCode.INVALID_FIELD_REFERENCE);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // The template, the field list and the per-position replacements are all handed to fill,
        // which produces the resolved text.
        return formatTemplate.fill(fields, mergedFields).toString();
    }

    /** Decodes and caches the message text with the given id. */
    private static String decode(int id, int seed) {
        // Maps the id to a table index by XOR with 0x2247 on the low 16 bits; for example id 8775
        // gives index 0 and id 8815 gives index 40.
        int index = (id ^ 0x2247) & 0xffff;
        // Each entry is decoded on first use only; later calls return the same interned string
        // from cache.
        if (cache[index] == null) {
            char[] chars = encoded[index].toCharArray();
            int key;
            // The low byte of the entry's first stored character selects a value from a fixed
            // substitution table, and that value is subtracted from both seed bytes.
            switch (chars[0] & 0xff) {
                case 0: key = 222; break;
                case 1: key = 41; break;
                case 2: key = 208; break;
                case 3: key = 84; break;
                case 4: key = 182; break;
                case 5: key = 66; break;
                case 6: key = 232; break;
                case 7: key = 217; break;
                case 8: key = 210; break;
                case 9: key = 149; break;
                case 10: key = 205; break;
                case 11: key = 193; break;
                case 12: key = 150; break;
                case 13: key = 33; break;
                case 14: key = 216; break;
                case 15: key = 23; break;
                case 16: key = 228; break;
                case 17: key = 17; break;
                case 18: key = 175; break;
                case 19: key = 1; break;
                case 20: key = 103; break;
                case 21: key = 172; break;
                case 22: key = 156; break;
                case 23: key = 187; break;
                case 24: key = 18; break;
                case 25: key = 155; break;
                case 26: key = 80; break;
                case 27: key = 85; break;
                case 28: key = 34; break;
                case 29: key = 146; break;
                case 30: key = 79; break;
                case 31: key = 44; break;
                case 32: key = 78; break;
                case 33: key = 99; break;
                case 34: key = 188; break;
                case 35: key = 147; break;
                case 36: key = 55; break;
                case 37: key = 102; break;
                case 38: key = 100; break;
                case 39: key = 130; break;
                case 40: key = 3; break;
                case 41: key = 194; break;
                case 42: key = 241; break;
                case 43: key = 134; break;
                case 44: key = 88; break;
                case 45: key = 171; break;
                case 46: key = 212; break;
                case 47: key = 240; break;
                case 48: key = 255; break;
                case 49: key = 58; break;
                case 50: key = 91; break;
                case 51: key = 165; break;
                case 52: key = 6; break;
                case 53: key = 233; break;
                case 54: key = 25; break;
                case 55: key = 83; break;
                case 56: key = 82; break;
                case 57: key = 24; break;
                case 58: key = 238; break;
                case 59: key = 220; break;
                case 60: key = 219; break;
                case 61: key = 54; break;
                case 62: key = 181; break;
                case 63: key = 36; break;
                case 64: key = 251; break;
                case 65: key = 4; break;
                case 66: key = 190; break;
                case 67: key = 195; break;
                case 68: key = 13; break;
                case 69: key = 32; break;
                case 70: key = 7; break;
                case 71: key = 61; break;
                case 72: key = 209; break;
                case 73: key = 254; break;
                case 74: key = 248; break;
                case 75: key = 56; break;
                case 76: key = 15; break;
                case 77: key = 168; break;
                case 78: key = 203; break;
                case 79: key = 243; break;
                case 80: key = 166; break;
                case 81: key = 67; break;
                case 82: key = 59; break;
                case 83: key = 229; break;
                case 84: key = 211; break;
                case 85: key = 93; break;
                case 86: key = 231; break;
                case 87: key = 246; break;
                case 88: key = 47; break;
                case 89: key = 77; break;
                case 90: key = 169; break;
                case 91: key = 170; break;
                case 92: key = 178; break;
                case 93: key = 142; break;
                case 94: key = 189; break;
                case 95: key = 21; break;
                case 96: key = 51; break;
                case 97: key = 95; break;
                case 98: key = 214; break;
                case 99: key = 119; break;
                case 100: key = 176; break;
                case 101: key = 127; break;
                case 102: key = 112; break;
                case 103: key = 206; break;
                case 104: key = 160; break;
                case 105: key = 20; break;
                case 106: key = 73; break;
                case 107: key = 237; break;
                case 108: key = 40; break;
                case 109: key = 223; break;
                case 110: key = 19; break;
                case 111: key = 90; break;
                case 112: key = 111; break;
                case 113: key = 253; break;
                case 114: key = 110; break;
                case 115: key = 64; break;
                case 116: key = 250; break;
                case 117: key = 76; break;
                case 118: key = 5; break;
                case 119: key = 74; break;
                case 120: key = 131; break;
                case 121: key = 200; break;
                case 122: key = 185; break;
                case 123: key = 235; break;
                case 124: key = 98; break;
                case 125: key = 133; break;
                case 126: key = 94; break;
                case 127: key = 49; break;
                case 128: key = 89; break;
                case 129: key = 177; break;
                case 130: key = 14; break;
                case 131: key = 60; break;
                case 132: key = 62; break;
                case 133: key = 68; break;
                case 134: key = 132; break;
                case 135: key = 173; break;
                case 136: key = 242; break;
                case 137: key = 123; break;
                case 138: key = 174; break;
                case 139: key = 151; break;
                case 140: key = 26; break;
                case 141: key = 139; break;
                case 142: key = 158; break;
                case 143: key = 70; break;
                case 144: key = 154; break;
                case 145: key = 2; break;
                case 146: key = 236; break;
                case 147: key = 225; break;
                case 148: key = 115; break;
                case 149: key = 163; break;
                case 150: key = 9; break;
                case 151: key = 50; break;
                case 152: key = 138; break;
                case 153: key = 120; break;
                case 154: key = 35; break;
                case 155: key = 252; break;
                case 156: key = 153; break;
                case 157: key = 201; break;
                case 158: key = 29; break;
                case 159: key = 145; break;
                case 160: key = 10; break;
                case 161: key = 65; break;
                case 162: key = 113; break;
                case 163: key = 46; break;
                case 164: key = 234; break;
                case 165: key = 136; break;
                case 166: key = 144; break;
                case 167: key = 226; break;
                case 168: key = 109; break;
                case 169: key = 244; break;
                case 170: key = 42; break;
                case 171: key = 101; break;
                case 172: key = 105; break;
                case 173: key = 45; break;
                case 174: key = 227; break;
                case 175: key = 218; break;
                case 176: key = 247; break;
                case 177: key = 122; break;
                case 178: key = 213; break;
                case 179: key = 28; break;
                case 180: key = 87; break;
                case 181: key = 245; break;
                case 182: key = 183; break;
                case 183: key = 162; break;
                case 184: key = 148; break;
                case 185: key = 184; break;
                case 186: key = 239; break;
                case 187: key = 86; break;
                case 188: key = 96; break;
                case 189: key = 202; break;
                case 190: key = 215; break;
                case 191: key = 192; break;
                case 192: key = 114; break;
                case 193: key = 71; break;
                case 194: key = 118; break;
                case 195: key = 75; break;
                case 196: key = 186; break;
                case 197: key = 141; break;
                case 198: key = 198; break;
                case 199: key = 107; break;
                case 200: key = 57; break;
                case 201: key = 164; break;
                case 202: key = 230; break;
                case 203: key = 167; break;
                case 204: key = 27; break;
                case 205: key = 8; break;
                case 206: key = 161; break;
                case 207: key = 16; break;
                case 208: key = 129; break;
                case 209: key = 128; break;
                case 210: key = 43; break;
                case 211: key = 30; break;
                case 212: key = 22; break;
                case 213: key = 197; break;
                case 214: key = 116; break;
                case 215: key = 12; break;
                case 216: key = 125; break;
                case 217: key = 221; break;
                case 218: key = 53; break;
                case 219: key = 143; break;
                case 220: key = 204; break;
                case 221: key = 179; break;
                case 222: key = 157; break;
                case 223: key = 97; break;
                case 224: key = 249; break;
                case 225: key = 152; break;
                case 226: key = 63; break;
                case 227: key = 124; break;
                case 228: key = 37; break;
                case 229: key = 117; break;
                case 230: key = 137; break;
                case 231: key = 224; break;
                case 232: key = 81; break;
                case 233: key = 0; break;
                case 234: key = 48; break;
                case 235: key = 196; break;
                case 236: key = 140; break;
                case 237: key = 135; break;
                case 238: key = 126; break;
                case 239: key = 31; break;
                case 240: key = 191; break;
                case 241: key = 11; break;
                case 242: key = 72; break;
                case 243: key = 39; break;
                case 244: key = 69; break;
                case 245: key = 38; break;
                case 246: key = 108; break;
                case 247: key = 207; break;
                case 248: key = 106; break;
                case 249: key = 199; break;
                case 250: key = 121; break;
                case 251: key = 104; break;
                case 252: key = 52; break;
                case 253: key = 180; break;
                case 254: key = 92; break;
                default: key = 159; break;
            }
            // The even-position key is the seed's low byte minus the table value, wrapped into
            // 0..255; for example seed -802 is 0xFCDE on 16 bits, so its low byte is 222.
            int evenKey = (seed & 0xff) - key;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // The odd-position key uses the second byte of the seed the same way; for seed -802
            // that byte is 252.
            int oddKey = ((seed & 0xffff) >>> 8) - key;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Characters at even and odd positions use two independent running keys, so each
            // position's result depends on all earlier characters of the same parity.
            for (int pos = 0; pos < chars.length; pos++) {
                if (pos % 2 == 0) {
                    chars[pos] = (char) (chars[pos] ^ evenKey);
                    // After each character the key is rotated right by three bits within 8 bits
                    // and XORed with the just-decoded character, then masked back to 0..255.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
                } else {
                    chars[pos] = (char) (chars[pos] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
                }
            }
            // The result is interned and stored, so every later call for this id returns the same
            // instance.
            cache[index] = new String(chars).intern();
        }
        return cache[index];
    }
}
