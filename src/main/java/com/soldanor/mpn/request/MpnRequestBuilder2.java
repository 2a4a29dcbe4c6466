/*
 * Turns the parameters of an incoming MPN command into a request object and later rewrites that
 * request's trigger and notification templates so their field names become references into the
 * subscribed schema. buildRequest dispatches on the kind of command, checks each required or
 * optional value and measures every string against the database size limits through
 * checkSizeLimit. updateSubscription takes an activation or modification request produced by
 * buildRequest and, through resolveTemplate and resolveValue, asks the session's metadata provider
 * to resolve each field name once, sharing one name cache per call. Every message text comes from
 * decryptString, which decodes entries of a static table on first use and caches them.
 */
package com.soldanor.mpn.request;

import com.soldanor.util.Params;
import com.soldanor.metadata.provider.MetadataProviderException;
import com.soldanor.metadata.provider.MetadataProvider;
import com.soldanor.metadata.provider.MetadataRequestException;
import com.soldanor.interfaces.metadata.ItemsException;
import com.soldanor.interfaces.metadata.SchemaException;
import com.soldanor.mpn.CommandQueue;
import com.soldanor.mpn.format.FormatTemplate;
import com.soldanor.mpndb.enums.PlatformType;
import com.soldanor.mpndb.enums.SubscriptionStatus;
import com.soldanor.mpndb.types.SizeableProperty;
import com.soldanor.protocol.MpnCommand;
import com.soldanor.requests.MpnRequestType;
import com.soldanor.requests.RefusedRequestException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds {@link com.soldanor.requests.MpnRequest} objects from the parameters
 * of a request, checking them against the size limits of the MPN database.
 */
public class MpnRequestBuilder2 {

    /**
     * Encoded message texts, filled once by the static block below and read only by decryptString,
     * which decodes an entry the first time its index is asked for.
     */
    private static final String[] encryptedStrings;

    /**
     * Cache of decoded texts, parallel to encryptedStrings and of the same size 42; a null slot
     * means that index has not been decoded yet. Access is not synchronized, so two threads may
     * decode the same slot at once, but decoding is deterministic and the result is interned, so
     * both store the same instance.
     */
    private static final String[] dt = new String[42];

    static {
        // The two blocks together must yield at most 42 chunks, since count indexes this array
        // directly and a 43rd chunk would throw ArrayIndexOutOfBoundsException during class
        // initialization.
        String[] strings = new String[42];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Only the first chunk of the first block has a fixed length of 17; after each chunk, the
        // character that follows it in the data is read as the length of the next chunk.
        int chunkLength = 17;
        int position = -1;
        // Each character is XORed with key combined with one of seven masks, so the same key
        // yields different values at different positions of a chunk.
        int key = 122;
        boolean lastBlock = false;
        while (true) {
            // Position starts at -1 and sits on the length character after each chunk, so this
            // increment always moves it to the first character of the chunk to decode.
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles every seven characters and restarts at each chunk, because index
                // is reset to 0 above. With key 122, index 9 gives 9 % 7 = 2, mask 87, so that
                // character is XORed with 122 ^ 87 = 45.
                switch (index % 7) {
                    case 0: mask = 5; break;
                    case 1: mask = 20; break;
                    case 2: mask = 87; break;
                    case 3: mask = 121; break;
                    case 4: mask = 21; break;
                    case 5: mask = 13; break;
                    default: mask = 44; break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning makes repeated texts share one instance, which decryptString relies on
            // when it caches by reference.
            strings[count++] = new String(chars).intern();
            position += chunkLength;
            // While data remains, the character at position is used as a number giving the next
            // chunk's length, and the loop goes on with the same key.
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // The loop ends at the end of the second block; reaching the end of the first block
            // instead switches to the second.
            if (lastBlock) {
                break;
            }
            // the second block is decoded with another key
            data = "";
            dataLength = data.length();
            // The char literal is promoted to its code 52, so the first chunk of the second block
            // is 52 characters long, not 4.
            chunkLength = '4';
            position = -1;
            // The second block is decoded with key 88 instead of 122; lastBlock makes the next end
            // of data leave the loop.
            key = 88;
            lastBlock = true;
        }
        // Assigned once, after both blocks are decoded, as a final static field requires.
        encryptedStrings = strings;
    }

    /**
     * Source of the size limits and of the check that an application is configured; when null,
     * buildRequest refuses every request.
     */
    private CommandQueue queue;

    /**
     * Read once at construction. checkSizeLimit dereferences it and is only called from
     * buildRequest after that method's null-queue check, so it never runs for a builder built on a
     * null queue.
     */
    private com.soldanor.mpndb.MpndbConfig limits;

    /**
     * Builds an instance that can act as the queue's helper
     * for checks and creations of requests.
     *
     * @param queue The queue that needs help.
     */
    public MpnRequestBuilder2(CommandQueue queue) {
        this.queue = queue;
        // A null queue is accepted here so the builder can still be created; the refusal happens
        // in buildRequest instead.
        this.limits = queue == null ? null : queue.getLimits();
    }

    /**
     * Builds a request from the given items and parameters, checking the
     * parameters and refusing what cannot be handled.
     *
     * @param items The items referred in the request.
     *
     * @param param The parameters describing the request.
     *
     * @return A {@link com.soldanor.requests.MpnRequest} describing the request.
     *
     * @throws com.soldanor.requests.BadRequestException If the request is malformed.
     * @throws RefusedRequestException If the request cannot be accepted.
     * @throws com.soldanor.requests.RequestFailureException If a size limit cannot be read.
     */
    public com.soldanor.requests.MpnRequest buildRequest(com.soldanor.protocol.TableList items,
            MpnCommand param)
            throws com.soldanor.requests.BadRequestException, RefusedRequestException,
            com.soldanor.requests.RequestFailureException {
        // Without a queue every request is refused with MPN_UNAVAILABLE, before any parameter is
        // looked at.
        if (queue == null) {
            throw new RefusedRequestException(decryptString(-29196, 3729),
                    com.soldanor.protocol.ErrorCode.MPN_UNAVAILABLE);
        }

        // The command kinds are tested in a fixed order (registration, activation, modification,
        // deactivation, device operation) and the first matching flag decides the branch; a
        // command matching none is rejected at the end as a bad request.
        if (param.isDeviceRegistration()) {
            // The platform is read as text bounded to 8 characters; a null result is treated as a
            // malformed request rather than a refusal.
            String pName = Params.toBoundedText(param.getPlatform(), 8);
            if (pName == null) {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29231, 27198));
            }
            PlatformType platform;
            try {
                // Enum valueOf needs an exact, case-sensitive match of a constant name; an unknown
                // name is refused with INVALID_PLATFORM instead of being reported as malformed.
                platform = PlatformType.valueOf(pName);
            } catch (IllegalArgumentException e) {
                throw new RefusedRequestException(decryptString(-29224, -12735),
                        com.soldanor.protocol.ErrorCode.INVALID_PLATFORM);
            }

            String appId;
            if (param.getApplicationId() != null) {
                // The raw parameter length is checked against the limit before the value is
                // converted to text, so an oversized value is refused without being converted.
                checkSizeLimit(SizeableProperty.APPLICATION_ID, param.getApplicationId().length());
                appId = Params.toText(param.getApplicationId());

                // The application must be known to the queue for this exact platform; the same id
                // under another platform is refused with UNKNOWN_APPLICATION.
                if (! queue.hasApplication(platform, appId)) {
                    throw new RefusedRequestException(decryptString(-29197, 17077),
                            com.soldanor.protocol.ErrorCode.UNKNOWN_APPLICATION);
                }
            } else {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29198, -21174));
            }

            // The current device token is required, while the replacement token is optional; both
            // are measured against the same DEVICE_TOKEN limit.
            if (param.getDeviceToken() != null) {
                checkSizeLimit(SizeableProperty.DEVICE_TOKEN, param.getDeviceToken().length());
                String deviceToken = Params.toText(param.getDeviceToken());

                String newDeviceToken = null;
                if (param.getNewDeviceToken() != null) {
                    checkSizeLimit(SizeableProperty.DEVICE_TOKEN, param.getNewDeviceToken().length());
                    newDeviceToken = Params.toText(param.getNewDeviceToken());
                }

                // The platform is passed on as its validated name rather than as the enum value;
                // valueOf above guarantees it names a constant.
                return com.soldanor.requests.MpnRequest.registerDevice(pName, appId, deviceToken, newDeviceToken);
            } else {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29247, -26300));
            }
        } else if (param.isActivation()) {
            // Activation needs a device id; its absence makes the request malformed.
            String deviceId;
            if (param.getDeviceId() != null) {
                checkSizeLimit(SizeableProperty.DEVICE_ID, param.getDeviceId().length());
                deviceId = Params.toText(param.getDeviceId());
            } else {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29187, -11314));
            }

            String subscrId = null;
            boolean coalescing = false;
            // A subscription id and a coalescing flag cannot both be given. Coalescing is bounded
            // to 4 characters and read with Boolean.parseBoolean, so only a case-insensitive
            // "true" enables it: "TRUE" gives true, "yes" gives false.
            if (param.getSubscriptionId() != null && param.getCoalescing() != null) {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29193, 22398));
            }
            if (param.getSubscriptionId() != null) {
                checkSizeLimit(SizeableProperty.SUBSCRIPTION_ID, param.getSubscriptionId().length());
                subscrId = Params.toText(param.getSubscriptionId());
            } else if (param.getCoalescing() != null) {
                coalescing = Boolean.parseBoolean(Params.toBoundedText(param.getCoalescing(), 4));
            }

            // Activation needs the item tables, since its group, items, schema and fields come
            // from there.
            if (items == null) {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29232, 16740));
            }
            // Exactly one table is expected: the first is taken and any further table makes the
            // request malformed.
            Iterator<?> it = items.getTables();
            com.soldanor.session.tables.TableRequest tableRequest = (com.soldanor.session.tables.TableRequest) it.next();
            if (it.hasNext()) {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29217, 6019));
            }

            com.soldanor.session.tables.TableInfo ps = tableRequest.getTableInfo();
            if (ps == null){
                throw new com.soldanor.requests.BadRequestException(decryptString(-29193, 22398));
            }

            // The group is measured before the items; activation then needs at least one item and
            // one field, refusing an absent or empty array with INVALID_SUBSCRIPTION, and every
            // item name and field name is measured against its own limit.
            checkSizeLimit(SizeableProperty.GROUP_ID, ps.getGroup().length());
            if (ps.getItems() == null || ps.getItems().length == 0) {
                throw new RefusedRequestException(decryptString(-29199, 6111),
                        com.soldanor.protocol.ErrorCode.INVALID_SUBSCRIPTION);
            }
            for (com.soldanor.session.tables.ItemInfo item : ps.getItems()) {
                checkSizeLimit(SizeableProperty.ITEM_NAME, item.getItem().name.length());
            }

            checkSizeLimit(SizeableProperty.SCHEMA_NAME, ps.getSchema().length());
            if (ps.getFields() == null || ps.getFields().length == 0) {
                throw new RefusedRequestException(decryptString(-29221, -4415),
                        com.soldanor.protocol.ErrorCode.INVALID_SUBSCRIPTION);
            }
            for (String field : ps.getFields()) {
                checkSizeLimit(SizeableProperty.FIELD, field.length());
            }
            // Activation subscriptions carry no snapshot, so either a snapshot length or a
            // snapshot request makes the request malformed.
            if (ps.getSnapshotLength() != null || ps.isSnapshotRequested()) {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29235, 26041));
            }

            // The trigger is optional, but when given it must not be empty after conversion; an
            // empty one is refused with INVALID_TRIGGER, unlike modification, where empty means
            // clearing the trigger.
            String trigger = null;
            if (param.getTrigger() != null) {
                checkSizeLimit(SizeableProperty.TRIGGER_EXP, param.getTrigger().length());
                trigger = Params.toText(param.getTrigger());
                if (trigger.isEmpty()) {
                    throw new RefusedRequestException(decryptString(-29195, 23853),
                        com.soldanor.protocol.ErrorCode.INVALID_TRIGGER);
                }
            }

            // A notification format is required for activation. It is parsed into a map of
            // templates; an empty map is refused with INVALID_FORMAT, and a missing format is
            // refused with the same code below. The assert runs only when assertions are enabled.
            if (param.getNotificationFormat() != null) {
                checkSizeLimit(SizeableProperty.NOTIFICATION_FORMAT, param.getNotificationFormat().length());
                String notificationFormat = Params.toText(param.getNotificationFormat());
                assert notificationFormat != null;
                final Map templates = com.soldanor.mpn.format.NotificationFormats.parse(notificationFormat);
                if (templates.isEmpty()) {
                    throw new RefusedRequestException(decryptString(-29194, -27437),
                            com.soldanor.protocol.ErrorCode.INVALID_FORMAT);
                }

                // The templates and the trigger still hold field names at this point;
                // updateSubscription turns them into field references once the schema is known.
                return com.soldanor.requests.MpnRequest.activateSubscription(coalescing, deviceId,
                        subscrId, templates, trigger);
            } else {
                throw new RefusedRequestException(decryptString(-29248, -7529),
                        com.soldanor.protocol.ErrorCode.INVALID_FORMAT);
            }
        } else if (param.isModification()) {
            // Modification needs both a device id and a subscription id, and a coalescing flag
            // makes it malformed.
            String deviceId;
            if (param.getDeviceId() != null) {
                checkSizeLimit(SizeableProperty.DEVICE_ID, param.getDeviceId().length());
                deviceId = Params.toText(param.getDeviceId());
            } else {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29228, 5959));
            }

            String subscrId = null;
            if (param.getSubscriptionId() != null) {
                checkSizeLimit(SizeableProperty.SUBSCRIPTION_ID, param.getSubscriptionId().length());
                subscrId = Params.toText(param.getSubscriptionId());
                if (param.getCoalescing() != null) {
                    throw new com.soldanor.requests.BadRequestException(decryptString(-29193, 22398));
                }
            } else {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29244, -18526));
            }

            // As in activation, exactly one table is taken from the items and a second one is
            // rejected.
            if (items == null) {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29230, 490));
            }
            Iterator<?> it = items.getTables();
            com.soldanor.session.tables.TableRequest tableRequest = (com.soldanor.session.tables.TableRequest) it.next();
            if (it.hasNext()) {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29188, 24222));
            }

            com.soldanor.session.tables.TableInfo ps = tableRequest.getTableInfo();
            if (ps == null){
                throw new com.soldanor.requests.BadRequestException(decryptString(-29193, 22398));
            }

            checkSizeLimit(SizeableProperty.GROUP_ID, ps.getGroup().length());
            // A modification must not name items, fields or a snapshot length, the opposite of
            // activation; even an empty item array counts as present and is rejected. Only group
            // and schema names are measured.
            if (ps.getItems() != null) {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29223, 13786));
            }

            checkSizeLimit(SizeableProperty.SCHEMA_NAME, ps.getSchema().length());
            if (ps.getFields() != null) {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29219, 7948));
            }
            if (ps.getSnapshotLength() != null) {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29227, -12049));
            }
            // A snapshot request is assumed absent here and is checked only when assertions are
            // enabled.
            assert ! ps.isSnapshotRequested();

            // hasTrigger separates leaving the trigger unchanged (false, null) from clearing it
            // (true, null). Example: a trigger parameter that converts to "" gives hasTrigger true
            // and trigger null.
            boolean hasTrigger = false;
            String trigger = null;
            if (param.getTrigger() != null) {
                checkSizeLimit(SizeableProperty.TRIGGER_EXP, param.getTrigger().length());
                trigger = Params.toText(param.getTrigger());
                hasTrigger = true;
                // an empty trigger is passed on as null
                if (trigger.isEmpty()) {
                    trigger = null;
                }
            }

            // hasTemplates works the same way for the notification format: false keeps the current
            // templates, while a format that parses to an empty map is refused with
            // INVALID_FORMAT.
            boolean hasTemplates = false;
            Map templates = null;
            if (param.getNotificationFormat() != null) {
                checkSizeLimit(SizeableProperty.NOTIFICATION_FORMAT, param.getNotificationFormat().length());
                String notificationFormat = Params.toText(param.getNotificationFormat());
                assert notificationFormat != null;
                templates = com.soldanor.mpn.format.NotificationFormats.parse(notificationFormat);
                if (templates.isEmpty()) {
                    throw new RefusedRequestException(decryptString(-29248, -7529),
                            com.soldanor.protocol.ErrorCode.INVALID_FORMAT);
                }

                hasTemplates = true;
            }

            return com.soldanor.requests.MpnRequest.modifySubscription(deviceId, subscrId, hasTemplates,
                    templates, hasTrigger, trigger);
        } else if (param.isDeactivation()) {
            // Deactivation needs a device id and accepts either a subscription id or a status
            // filter, but not both; with neither, both are passed on as null.
            String deviceId;
            if (param.getDeviceId() != null) {
                checkSizeLimit(SizeableProperty.DEVICE_ID, param.getDeviceId().length());
                deviceId = Params.toText(param.getDeviceId());
            } else {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29228, 5959));
            }

            String subscrId = null;
            if (param.getSubscriptionId() != null) {
                checkSizeLimit(SizeableProperty.SUBSCRIPTION_ID, param.getSubscriptionId().length());
                subscrId = Params.toText(param.getSubscriptionId());
            }
            String sStatus = null;
            if (param.getStatusFilter() != null) {
                // The status filter is bounded to 12 characters and parsed only to check it names
                // a subscription status; the raw text, not the parsed value, is what the request
                // carries.
                sStatus = Params.toBoundedText(param.getStatusFilter(), 12);
                // only validates the status name
                try {
                    com.soldanor.mpn.format.Enums.parse(SubscriptionStatus.class, sStatus);
                } catch (IllegalArgumentException e) {
                    throw new com.soldanor.requests.BadRequestException(decryptString(-29246, 6171));
                }
            }
            // Both a subscription id and a status filter are rejected as malformed, since only one
            // selection criterion may be given.
            if (subscrId != null && sStatus != null) {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29243, -16821));
            }

            return com.soldanor.requests.MpnRequest.deactivateSubscriptions(deviceId, subscrId, sStatus);
        } else if (param.isDeviceOperation()) {
            // A device operation takes only the device id, measured against the DEVICE_ID limit
            // before conversion.
            if (param.getDeviceId() != null) {
                checkSizeLimit(SizeableProperty.DEVICE_ID, param.getDeviceId().length());
                return com.soldanor.requests.MpnRequest.deviceOperation(Params.toText(param.getDeviceId()));
            } else {
                throw new com.soldanor.requests.BadRequestException(decryptString(-29228, 5959));
            }
        } else {
            // Reached when none of the command flags is set.
            throw new com.soldanor.requests.BadRequestException(decryptString(-29218, -865));
        }
    }

    /**
     * Resolves the field references of the templates found in the given value.
     * Strings are resolved as templates, lists and maps element by element,
     * booleans and numbers are returned unchanged.
     *
     * @param value The object to be resolved.
     * @param itemNames The fields forming the item's schema.
     * @param groupName The name of the group.
     * @param schemaName The name of the schema.
     * @param context The session context used to reach the metadata.
     * @param adapterSet The adapter set.
     * @param fieldNames The field names resolved up to now.
     * @param logger The logger that is notified of metadata errors.
     *
     * @return The value to be used in place of the parameter.
     *
     * @throws RefusedRequestException If the schema could not support the template requests.
     * @throws com.soldanor.requests.RequestFailureException If an error occurs computing the value.
     * @throws MetadataRequestException If raised by the metadata provider.
     */
    private Object resolveValue(Object value, List<String> itemNames,
                String groupName, String schemaName, com.soldanor.session.tables.SessionContext context, String adapterSet,
                Map<String,String> fieldNames, com.soldanor.util.log.SessionLogger logger)
            throws RefusedRequestException, com.soldanor.requests.RequestFailureException, MetadataRequestException {
        // Walks the value recursively and builds new containers instead of changing the input.
        // Null, booleans and numbers come back as they are, strings go through resolveTemplate,
        // and lists and maps are rebuilt element by element; the fieldNames map is shared by the
        // whole walk, so each field name reaches the metadata provider at most once.
        if (value == null) {
            return null;
        } else if (Boolean.class.isAssignableFrom(value.getClass())) {
            return value;
        } else if (Number.class.isAssignableFrom(value.getClass())) {
            return value;
        } else if (String.class.isAssignableFrom(value.getClass())) {
            return resolveTemplate((String) value, itemNames, groupName,
                schemaName, context, adapterSet, fieldNames, logger);
        } else if (List.class.isAssignableFrom(value.getClass())) {
            @SuppressWarnings("unchecked")
            final List<Object> cast = (List<Object>) value;
            // The list is rebuilt in the same order, so element positions are kept.
            final List<Object> result = new ArrayList<Object>(cast.size());
            for (Object element : cast) {
                result.add(resolveValue(element, itemNames, groupName,
                        schemaName, context, adapterSet, fieldNames, logger));
            }
            return result;
        } else if (Map.class.isAssignableFrom(value.getClass())) {
            @SuppressWarnings("unchecked")
            final Map<Object,Object> cast = (Map<Object,Object>) value;
            // Keys are resolved as well as values, since they may also be templates.
            final Map<Object,Object> result = new HashMap<Object,Object>(cast.size());
            for (Map.Entry<Object,Object> entry : cast.entrySet()) {
                final Object finalKey = resolveValue(entry.getKey(), itemNames,
                        groupName, schemaName, context, adapterSet, fieldNames, logger);
                final Object finalValue = resolveValue(entry.getValue(), itemNames,
                        groupName, schemaName, context, adapterSet, fieldNames, logger);
                // If two distinct keys resolve to equal values they collapse into one entry, and
                // the one visited last by the input map's iteration wins.
                result.put(finalKey, finalValue);
            }
            return result;
        } else {
            // Any other type stops the resolution; the message includes the offending class.
            throw new com.soldanor.requests.RequestFailureException(decryptString(-29229, -28818) + value.getClass(), true);
        }
    }

    /**
     * Given a template and the current context, tries to resolve all the template fields,
     * updating the template with field references (instead of names).
     *
     * @param template The template to be checked or updated.
     * @param itemNames The fields forming the item's schema.
     * @param groupName The name of the group.
     * @param schemaName The name of the schema.
     * @param context The session context used to reach the metadata.
     * @param adapterSet The adapter set.
     * @param fieldNamesVals The field names resolved up to now; filled with the new ones.
     * @param logger The logger that is notified of metadata errors.
     *
     * @return The updated template or null if the template is null.
     *
     * @throws RefusedRequestException If the schema could not support the template requests.
     * @throws com.soldanor.requests.RequestFailureException If the metadata call fails.
     * @throws MetadataRequestException If raised by the metadata provider.
     */
    private String resolveTemplate(String template, List<String> itemNames,
            String groupName, String schemaName,
            com.soldanor.session.tables.SessionContext context, String adapterSet, Map<String,String> fieldNamesVals,
            com.soldanor.util.log.SessionLogger logger)
            throws RefusedRequestException, com.soldanor.requests.RequestFailureException, MetadataRequestException {
        // A null template passes through so callers can hand over optional values unchanged.
        if (template == null) {
            return null;
        }

        // The template is parsed once; its placeholders decide whether metadata is needed at all.
        final FormatTemplate parsedTemplate = new FormatTemplate(template);

        // With no placeholders the template is returned as given, without any call to the metadata
        // provider.
        if (parsedTemplate.getPlaceholders().size() == 0) {
            //A constant template
            return template;
        }

        // One slot per schema field, all null at first; a slot is set only for fields the template
        // refers to, and the list is passed to fill together with itemNames at the end.
        final MetadataProvider provider = context.getMetadataProvider();
        final List<String> actualFields = new ArrayList<String>(itemNames.size());
        //One empty slot for each field
        for (int i = 0; i < itemNames.size(); i++) {
            actualFields.add(null);
        }

        for (com.soldanor.mpn.format.Placeholder lookup : parsedTemplate.getPlaceholders()) {
            switch (lookup.kind) {
            case FIELD_NAME:
                // The cache maps a field name as written in the template to the name the provider
                // resolved it to; a hit skips the provider call entirely.
                String fieldVal = fieldNamesVals.get(lookup.fieldName);
                if (fieldVal == null) {
                    // Names with this prefix are left unresolved: the break exits the switch, so
                    // no slot is set for them.
                    if (lookup.fieldName.startsWith(decryptString(-29220, -26947))) {
                        //names with this prefix are skipped
                        break;
                    }

                    try {
                        String[] allFieldNames;
                        //The call may raise three different exceptions
                        //that need to be handled in different ways.
                        allFieldNames = provider.resolveFieldNames(context.getUser(), adapterSet,
                                groupName, schemaName, lookup.fieldName);
                        // The provider must resolve the name to exactly one field; none or several
                        // are refused with INVALID_FIELD_REFERENCE, naming the field.
                        if (allFieldNames.length != 1) {
                            throw new RefusedRequestException(decryptString(-29234, 7745) +
                                lookup.fieldName + decryptString(-29237, 14303),
                                com.soldanor.protocol.ErrorCode.INVALID_FIELD_REFERENCE);
                        }
                        fieldVal = allFieldNames[0];

                        // Only a successful resolution is cached, so a failing name is asked again
                        // on its next use.
                        fieldNamesVals.put(lookup.fieldName, fieldVal);
                    } catch (MetadataProviderException e1) {
                        throw new com.soldanor.requests.RequestFailureException(e1.getMessage(), e1);
                    } catch (ItemsException e2) {
                        logger.warn(decryptString(-29200, 6313), e2);
                        throw new RefusedRequestException(e2.getMessage(),
                                com.soldanor.protocol.ErrorCode.ITEMS_ERROR);
                    } catch (SchemaException e3) {
                        logger.warn(decryptString(-29222, -26502), e3);
                        throw new RefusedRequestException(e3.getMessage(),
                                com.soldanor.protocol.ErrorCode.SCHEMA_ERROR);
                    }
                }

                // The resolved name is looked up in the schema's field list, and the first equal
                // entry is used. The list index is 0-based but the reference is 1-based: with
                // fields [a, b, c] and a resolved name of b, index is 1 and the reference text
                // ends in 2, stored in slot 1.
                final int index = itemNames.indexOf(fieldVal);
                if (index < 0) {
                    //field not found as current field
                    throw new RefusedRequestException(decryptString(-29239, 15113) +
                        lookup.fieldName + decryptString(-29225, 15226),
                        com.soldanor.protocol.ErrorCode.INVALID_FIELD_REFERENCE);
                }

                //update
                final String actualStr = decryptString(-29233, 16085) + (index + 1);
                actualFields.set(index, actualStr);
                break;
            case FIELD_ORDINAL:
                // Ordinal references are 1-based, so an ordinal equal to the schema size is
                // accepted and a larger one is refused. With 3 fields, ordinal 3 fills slot 2 and
                // ordinal 4 is refused.
                if (lookup.index > itemNames.size()) {
                    //field references must not exceed the size of the schema
                    throw new RefusedRequestException(decryptString(-29240, 17410) +
                        lookup.index + decryptString(-29236, 25469),
                        com.soldanor.protocol.ErrorCode.INVALID_FIELD_REFERENCE);
                }

                //update
                final String actualCnst = decryptString(-29238, 21945) + lookup.index;
                // The slot is one below the ordinal because the list is 0-based.
                actualFields.set(lookup.index - 1, actualCnst);
                break;
            // Placeholders of other kinds set no slot.
            default:
                //Ignore
                break;
            }
        }

        // The schema field names and the slots built above are handed to the parsed template, and
        // the result is returned as text.
        return parsedTemplate.fill(itemNames, actualFields).toString();
    }

    /**
     * Helper method that checks that a certain string is not too long, according
     * to some property from MPN Database.
     *
     * @param property The property to be tested, corresponding to the string to be tested
     *
     * @param size The size of the string
     *
     * @throws com.soldanor.requests.RequestFailureException If the limit cannot be read.
     * @throws RefusedRequestException If the string has a length higher than the maximum.
     */
    private void checkSizeLimit(SizeableProperty property, int size)
            throws com.soldanor.requests.RequestFailureException, RefusedRequestException {
        try {
            // The limit is read on every call. Equal lengths pass: with a maximum of 64, a length
            // of 64 is accepted and 65 is refused with PROPERTY_TOO_LONG, naming the property.
            final int maxSize = limits.getMaxLength(property);
            if (size > maxSize) {
                throw new RefusedRequestException(decryptString(-29226, 30461) + property.getPropertyName() +
                        decryptString(-29241, -28592), com.soldanor.protocol.ErrorCode.PROPERTY_TOO_LONG);
            }
        } catch (com.soldanor.mpndb.MpnDbException e) {
            // A failure reading the limit is reported as a request failure, carrying the database
            // message, rather than as a refusal.
            throw new com.soldanor.requests.RequestFailureException(
                    decryptString(-29242, -7908) + e.getMessage(), e);
        }
    }

    /**
     * Resolves the trigger and the templates of an activation or modification
     * request against the item's group and schema.
     */
    public com.soldanor.requests.MpnRequest updateSubscription(String adapterSet,
            com.soldanor.session.tables.SessionContext context, com.soldanor.session.tables.TableRequest tableRequest,
            com.soldanor.requests.MpnRequest modAndRegRequest,
            com.soldanor.util.log.SessionLogger logger)
            throws com.soldanor.requests.BadRequestException, RefusedRequestException,
            com.soldanor.requests.RequestFailureException, MetadataRequestException {
        // Only activation and modification requests carry a trigger and templates to resolve; this
        // is checked only when assertions are enabled.
        assert modAndRegRequest.getType() == MpnRequestType.ActivateSubscription ||
            modAndRegRequest.getType() == MpnRequestType.ModifySubscription;

        final boolean coalescing = modAndRegRequest.isCoalescing();
        final String deviceId = modAndRegRequest.getDeviceId();
        final String subscriptionId = modAndRegRequest.getSubscriptionId();

        // The table info supplies the group, schema and field list that all references are
        // resolved against; without it the request is malformed.
        final com.soldanor.session.tables.TableInfo ps = tableRequest.getTableInfo();
        if (ps == null){
            throw new com.soldanor.requests.BadRequestException(decryptString(-29245, 12097));
        }

        final String groupIdStr = Params.toText(ps.getGroup());
        // The schema is taken from its expression text, which is what the provider receives as the
        // schema name.
        final String schemaIdStr = ps.getSchemaExpression().expression;
        List<String> originalNames = null;
        // The field list is copied into a new list; when the table has no fields the list stays
        // null.
        if (ps.getFields() != null) {
            originalNames = new LinkedList<String>();
            Collections.addAll(originalNames, ps.getFields());
        }

        // One cache serves both the trigger and every template, so a field named in several of
        // them is resolved with a single provider call.
        final Map<String,String> fieldNamesVals = new HashMap<String,String>();
        final String finalTrigger;
        // Without a trigger, which only a modification allows, the original null is kept and
        // nothing is resolved.
        if (modAndRegRequest.hasTrigger()) {
            finalTrigger = resolveTemplate(modAndRegRequest.getTrigger(), originalNames, groupIdStr,
                schemaIdStr, context, adapterSet, fieldNamesVals, logger);
        } else {
            assert modAndRegRequest.getType() == MpnRequestType.ModifySubscription;
            finalTrigger = modAndRegRequest.getTrigger();
            assert finalTrigger == null;
        }

        final Map finalTemplates;
        // resolveValue on a map returns a new map, which is why the cast is needed; without a
        // format, again only for a modification, the original null is kept.
        if (modAndRegRequest.hasNotificationFormat()) {
            finalTemplates = (Map) resolveValue(modAndRegRequest.getNotificationFormat(), originalNames,
                groupIdStr, schemaIdStr, context, adapterSet, fieldNamesVals, logger);
        } else {
            assert modAndRegRequest.getType() == MpnRequestType.ModifySubscription;
            finalTemplates = modAndRegRequest.getNotificationFormat();
            assert finalTemplates == null;
        }

        // An activation is rebuilt from its original values with the resolved trigger and
        // templates, keeping the coalescing flag.
        if (modAndRegRequest.getType() == MpnRequestType.ActivateSubscription) {
            return com.soldanor.requests.MpnRequest.activateSubscription(coalescing, deviceId, subscriptionId,
                    finalTemplates, finalTrigger);
        } else {
            // A modification is never coalescing; its resolved values are combined with the
            // original request instead of rebuilding it from parts.
            assert modAndRegRequest.getType() == MpnRequestType.ModifySubscription;
            assert ! coalescing;
            return com.soldanor.requests.MpnRequest.withResolvedValues(modAndRegRequest,
                    finalTemplates, finalTrigger);
        }
    }

    private static String decryptString(int state, int cipher) {
        // The table index comes from the low 16 bits of state XORed with a fixed value and must
        // fall within 0 to 41. Example: -29228 gives index 0 and -29196 gives 32.
        int index = (state ^ 0xffff8dd4) & 0xffff;
        // The cache is keyed only by index, so once a slot is decoded, later calls with the same
        // state get the cached text whatever cipher they pass.
        if (dt[index] == null) {
            char[] inputKey = encryptedStrings[index].toCharArray();
            int seed;
            // The low 8 bits of the stored text's first character select one of 256 seed values;
            // the default branch covers the last value, 255.
            switch (inputKey[0] & 0xff) {
                case 0: seed = 208; break;
                case 1: seed = 202; break;
                case 2: seed = 163; break;
                case 3: seed = 48; break;
                case 4: seed = 78; break;
                case 5: seed = 183; break;
                case 6: seed = 213; break;
                case 7: seed = 84; break;
                case 8: seed = 65; break;
                case 9: seed = 176; break;
                case 10: seed = 129; break;
                case 11: seed = 70; break;
                case 12: seed = 127; break;
                case 13: seed = 28; break;
                case 14: seed = 214; break;
                case 15: seed = 255; break;
                case 16: seed = 192; break;
                case 17: seed = 185; break;
                case 18: seed = 80; break;
                case 19: seed = 110; break;
                case 20: seed = 50; break;
                case 21: seed = 221; break;
                case 22: seed = 41; break;
                case 23: seed = 20; break;
                case 24: seed = 219; break;
                case 25: seed = 11; break;
                case 26: seed = 177; break;
                case 27: seed = 130; break;
                case 28: seed = 66; break;
                case 29: seed = 225; break;
                case 30: seed = 184; break;
                case 31: seed = 252; break;
                case 32: seed = 62; break;
                case 33: seed = 46; break;
                case 34: seed = 122; break;
                case 35: seed = 102; break;
                case 36: seed = 242; break;
                case 37: seed = 216; break;
                case 38: seed = 33; break;
                case 39: seed = 180; break;
                case 40: seed = 69; break;
                case 41: seed = 51; break;
                case 42: seed = 92; break;
                case 43: seed = 109; break;
                case 44: seed = 230; break;
                case 45: seed = 179; break;
                case 46: seed = 31; break;
                case 47: seed = 119; break;
                case 48: seed = 57; break;
                case 49: seed = 117; break;
                case 50: seed = 161; break;
                case 51: seed = 243; break;
                case 52: seed = 58; break;
                case 53: seed = 178; break;
                case 54: seed = 195; break;
                case 55: seed = 111; break;
                case 56: seed = 114; break;
                case 57: seed = 134; break;
                case 58: seed = 60; break;
                case 59: seed = 108; break;
                case 60: seed = 147; break;
                case 61: seed = 137; break;
                case 62: seed = 89; break;
                case 63: seed = 61; break;
                case 64: seed = 126; break;
                case 65: seed = 64; break;
                case 66: seed = 210; break;
                case 67: seed = 63; break;
                case 68: seed = 237; break;
                case 69: seed = 43; break;
                case 70: seed = 160; break;
                case 71: seed = 81; break;
                case 72: seed = 159; break;
                case 73: seed = 146; break;
                case 74: seed = 228; break;
                case 75: seed = 227; break;
                case 76: seed = 164; break;
                case 77: seed = 150; break;
                case 78: seed = 231; break;
                case 79: seed = 169; break;
                case 80: seed = 162; break;
                case 81: seed = 0; break;
                case 82: seed = 106; break;
                case 83: seed = 32; break;
                case 84: seed = 77; break;
                case 85: seed = 15; break;
                case 86: seed = 25; break;
                case 87: seed = 173; break;
                case 88: seed = 248; break;
                case 89: seed = 55; break;
                case 90: seed = 206; break;
                case 91: seed = 155; break;
                case 92: seed = 194; break;
                case 93: seed = 181; break;
                case 94: seed = 226; break;
                case 95: seed = 254; break;
                case 96: seed = 145; break;
                case 97: seed = 212; break;
                case 98: seed = 53; break;
                case 99: seed = 22; break;
                case 100: seed = 71; break;
                case 101: seed = 168; break;
                case 102: seed = 90; break;
                case 103: seed = 79; break;
                case 104: seed = 158; break;
                case 105: seed = 128; break;
                case 106: seed = 107; break;
                case 107: seed = 196; break;
                case 108: seed = 101; break;
                case 109: seed = 121; break;
                case 110: seed = 104; break;
                case 111: seed = 67; break;
                case 112: seed = 39; break;
                case 113: seed = 2; break;
                case 114: seed = 153; break;
                case 115: seed = 170; break;
                case 116: seed = 174; break;
                case 117: seed = 236; break;
                case 118: seed = 239; break;
                case 119: seed = 165; break;
                case 120: seed = 246; break;
                case 121: seed = 166; break;
                case 122: seed = 224; break;
                case 123: seed = 83; break;
                case 124: seed = 251; break;
                case 125: seed = 199; break;
                case 126: seed = 29; break;
                case 127: seed = 4; break;
                case 128: seed = 207; break;
                case 129: seed = 140; break;
                case 130: seed = 151; break;
                case 131: seed = 250; break;
                case 132: seed = 14; break;
                case 133: seed = 156; break;
                case 134: seed = 16; break;
                case 135: seed = 149; break;
                case 136: seed = 220; break;
                case 137: seed = 13; break;
                case 138: seed = 27; break;
                case 139: seed = 189; break;
                case 140: seed = 138; break;
                case 141: seed = 187; break;
                case 142: seed = 136; break;
                case 143: seed = 135; break;
                case 144: seed = 8; break;
                case 145: seed = 40; break;
                case 146: seed = 30; break;
                case 147: seed = 36; break;
                case 148: seed = 34; break;
                case 149: seed = 7; break;
                case 150: seed = 229; break;
                case 151: seed = 44; break;
                case 152: seed = 100; break;
                case 153: seed = 113; break;
                case 154: seed = 72; break;
                case 155: seed = 73; break;
                case 156: seed = 133; break;
                case 157: seed = 82; break;
                case 158: seed = 203; break;
                case 159: seed = 209; break;
                case 160: seed = 197; break;
                case 161: seed = 182; break;
                case 162: seed = 74; break;
                case 163: seed = 91; break;
                case 164: seed = 120; break;
                case 165: seed = 47; break;
                case 166: seed = 172; break;
                case 167: seed = 241; break;
                case 168: seed = 190; break;
                case 169: seed = 98; break;
                case 170: seed = 6; break;
                case 171: seed = 233; break;
                case 172: seed = 105; break;
                case 173: seed = 96; break;
                case 174: seed = 93; break;
                case 175: seed = 88; break;
                case 176: seed = 175; break;
                case 177: seed = 152; break;
                case 178: seed = 240; break;
                case 179: seed = 85; break;
                case 180: seed = 49; break;
                case 181: seed = 68; break;
                case 182: seed = 59; break;
                case 183: seed = 124; break;
                case 184: seed = 19; break;
                case 185: seed = 35; break;
                case 186: seed = 37; break;
                case 187: seed = 188; break;
                case 188: seed = 205; break;
                case 189: seed = 123; break;
                case 190: seed = 38; break;
                case 191: seed = 245; break;
                case 192: seed = 215; break;
                case 193: seed = 131; break;
                case 194: seed = 139; break;
                case 195: seed = 125; break;
                case 196: seed = 9; break;
                case 197: seed = 234; break;
                case 198: seed = 142; break;
                case 199: seed = 17; break;
                case 200: seed = 132; break;
                case 201: seed = 171; break;
                case 202: seed = 99; break;
                case 203: seed = 86; break;
                case 204: seed = 1; break;
                case 205: seed = 23; break;
                case 206: seed = 238; break;
                case 207: seed = 52; break;
                case 208: seed = 218; break;
                case 209: seed = 118; break;
                case 210: seed = 94; break;
                case 211: seed = 157; break;
                case 212: seed = 204; break;
                case 213: seed = 56; break;
                case 214: seed = 103; break;
                case 215: seed = 112; break;
                case 216: seed = 223; break;
                case 217: seed = 244; break;
                case 218: seed = 211; break;
                case 219: seed = 186; break;
                case 220: seed = 12; break;
                case 221: seed = 26; break;
                case 222: seed = 3; break;
                case 223: seed = 97; break;
                case 224: seed = 143; break;
                case 225: seed = 148; break;
                case 226: seed = 18; break;
                case 227: seed = 154; break;
                case 228: seed = 167; break;
                case 229: seed = 21; break;
                case 230: seed = 247; break;
                case 231: seed = 201; break;
                case 232: seed = 75; break;
                case 233: seed = 249; break;
                case 234: seed = 95; break;
                case 235: seed = 217; break;
                case 236: seed = 76; break;
                case 237: seed = 141; break;
                case 238: seed = 232; break;
                case 239: seed = 200; break;
                case 240: seed = 235; break;
                case 241: seed = 253; break;
                case 242: seed = 45; break;
                case 243: seed = 5; break;
                case 244: seed = 42; break;
                case 245: seed = 198; break;
                case 246: seed = 87; break;
                case 247: seed = 54; break;
                case 248: seed = 116; break;
                case 249: seed = 115; break;
                case 250: seed = 193; break;
                case 251: seed = 24; break;
                case 252: seed = 144; break;
                case 253: seed = 191; break;
                case 254: seed = 222; break;
                default: seed = 10; break;
            }
            // Two starting keys come from the low and high bytes of cipher, each reduced by the
            // seed modulo 256. Example: cipher 3729 has low byte 145 and high byte 14; with a seed
            // of 200 the keys are 145 - 200 + 256 = 201 and 14 - 200 + 256 = 70.
            int pos = (cipher & 0xff) - seed;
            if (pos < 0) {
                pos += 256;
            }
            int pos2 = ((cipher & 0xffff) >>> 8) - seed;
            if (pos2 < 0) {
                pos2 += 256;
            }
            // Even positions are decoded with pos and odd ones with pos2. After each use the key
            // is rotated right by 3 within 8 bits and XORed with the character just decoded, so
            // each character depends on every earlier character of the same parity.
            for (int i = 0; i < inputKey.length; i++) {
                if (i % 2 == 0) {
                    inputKey[i] = (char) (inputKey[i] ^ pos);
                    pos = ((pos >>> 3 | pos << 5) ^ inputKey[i]) & 0xff;
                } else {
                    inputKey[i] = (char) (inputKey[i] ^ pos2);
                    pos2 = ((pos2 >>> 3 | pos2 << 5) ^ inputKey[i]) & 0xff;
                }
            }
            // The decoded text is interned and stored, so every later call for this index returns
            // the same instance without decoding again.
            dt[index] = new String(inputKey).intern();
        }
        return dt[index];
    }
}
