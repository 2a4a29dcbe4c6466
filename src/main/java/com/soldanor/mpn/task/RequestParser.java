/*
 * Checks MPN commands from a client and turns them into MpnRequest objects: parseRequest routes on
 * the command kind (device registration, subscription activation, modification, deactivation,
 * device operation), checks which attributes must be present or absent, and calls checkSize on
 * each textual attribute it keeps. updateSubscription runs later on an activation or modification
 * request and replaces field placeholders in its trigger and notification format, via resolveValue
 * and resolveTemplate, with indexes into the subscription's field list, asking the session's
 * metadata provider to map field names. The only instance state is the command queue and the size
 * limits read from it at construction. All message texts come from decode, which reads a static
 * table that the class initializer unpacks and caches each decoded entry.
 */
package com.soldanor.mpn.task;

import com.soldanor.metadata.provider.MetadataProvider;
import com.soldanor.metadata.provider.MetadataRequestException;
import com.soldanor.metadata.provider.MetadataProviderException;
import com.soldanor.util.StringUtil;
import com.soldanor.util.log.SessionLogger;
import com.soldanor.protocol.TableList;
import com.soldanor.protocol.MpnCommand;
import com.soldanor.protocol.ErrorCode;
import com.soldanor.requests.BadRequestException;
import com.soldanor.requests.RefusedRequestException;
import com.soldanor.requests.RequestFailureException;
import com.soldanor.requests.MpnRequestType;
import com.soldanor.requests.MpnRequest;
import com.soldanor.session.tables.TableRequest;
import com.soldanor.session.tables.TableInfo;
import com.soldanor.session.tables.ItemInfo;
import com.soldanor.session.tables.SessionContext;
import com.soldanor.interfaces.metadata.ItemsException;
import com.soldanor.interfaces.metadata.SchemaException;
import com.soldanor.mpn.CommandQueue;
import com.soldanor.mpn.format.NotificationFormats;
import com.soldanor.mpn.format.FormatTemplate;
import com.soldanor.mpn.format.Enums;
import com.soldanor.mpn.format.Placeholder;
import com.soldanor.mpndb.MpnDbException;
import com.soldanor.mpndb.MpndbConfig;
import com.soldanor.mpndb.enums.PlatformType;
import com.soldanor.mpndb.enums.SubscriptionStatus;
import com.soldanor.mpndb.types.SizeableProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Instances hold no per-request state, so one parser can serve successive calls; the static string
 * tables are shared by every instance and filled once per class load.
 */
public class RequestParser {

    private static final char[] SEPARATOR_CHARS = "\u005f".toCharArray();

    private static final int MAX_ITEMS = 0x10;

    /**
     * Passed to StringUtil.limit together with the platform text before that text is matched
     * against the PlatformType constants.
     */
    private static final int MAX_PLATFORM_LENGTH = 0x8;

    /**
     * Passed to StringUtil.limit together with the deactivation status filter before the filter is
     * checked against SubscriptionStatus.
     */
    private static final int MAX_STATUS_LENGTH = 0xc;

    /**
     * Masked entries produced by the static initializer; decode picks one by an index derived from
     * its id argument.
     */
    private static final String[] ENCODED_STRINGS;

    /**
     * Lazy cache parallel to ENCODED_STRINGS: a slot stays null until decode first asks for that
     * index, then keeps the interned result for later calls.
     */
    private static final String[] DECODED_STRINGS;

    // unpacks the encoded string table
    static {
        // Holds 42 slots, so the two packed blocks together must yield at most 42 chunks or the
        // store at count++ fails with an index error.
        String[] table = new String[42];
        int count = 0;
        String packed = "";
        int length = packed.length();
        // Length of the first chunk; every following chunk in the block is preceded by one char
        // whose value is that chunk's length.
        int chunkLength = '\u0015';
        // Starts at -1 because the loop increments before reading: the first chunk then begins at
        // 0, and later ones begin just past their length char.
        int position = -1;
        int key = 99;
        boolean lastBlock = false;
        // Trace with the first length 21: position goes to 0, chars 0..20 are unmasked, position
        // becomes 21, the char at 21 gives the next length, and the next pass starts reading at
        // 22.
        while (true) {
            position++;
            table[count++] = unmask(packed.substring(position, position + chunkLength), key);
            if ((position += chunkLength) < length) {
                chunkLength = packed.charAt(position);
            } else if (!lastBlock) {
                packed = "";
                length = packed.length();
                chunkLength = '&';
                position = -1;
                key = 126;
                lastBlock = true;
            } else {
                break;
            }
        }
        ENCODED_STRINGS = table;
        // Only sized here; decode fills entries on demand.
        DECODED_STRINGS = new String[42];
    }

    /**
     * Null means MPN is not available for this session; parseRequest then refuses every command
     * before reading any attribute.
     */
    private CommandQueue queue;

    /**
     * Size limits of the MPN session.
     */
    private MpndbConfig sizeLimits;

    /**
	 * Stores the MPN session and reads its size limits.
	 */
	public RequestParser(CommandQueue queue) {
	    this.queue = queue;
	    // Reads the limits only when there is a queue, so checkSize relies on parseRequest's
	    // earlier null check of the queue.
	    this.sizeLimits = queue == null ? null : this.queue.getLimits();
	}
	
    /**
     * Extracts the attributes from the received request
     * and creates the matching SubscriptionRequest object.
     */
    public MpnRequest parseRequest(TableList clientItems, MpnCommand requestInfo) throws BadRequestException, RefusedRequestException, RequestFailureException {
                
        // check that MPN Devices are available
        if (this.queue == null) {                         
            // This check precedes the routing below, so even a malformed command gets
            // MPN_UNAVAILABLE rather than a parse error when there is no queue.
            throw new RefusedRequestException(decode(19343, -8126), ErrorCode.MPN_UNAVAILABLE);
        }
        
        // The kind tests run in a fixed order (registration, activation, modification,
        // deactivation, device operation) and the first match wins; an unmatched command ends in a
        // BadRequestException.
        if (requestInfo.isDeviceRegistration()) {
            // The text is limited before the null check, so the null test below sees the limited
            // value.
            String platform = StringUtil.limit(requestInfo.getPlatform(), MAX_PLATFORM_LENGTH);

            // check that data are valid
            if (platform == null) {
                // A missing attribute yields BadRequestException, while a present but unacceptable
                // value below yields RefusedRequestException with a specific ErrorCode; the same
                // split holds across the whole method.
                throw new BadRequestException(decode(19354, -30124));

            } else {

                // check platform name
                PlatformType type;
                try {
                    // Enum valueOf needs an exact, case-sensitive match of a constant name, so any
                    // other spelling is refused as INVALID_PLATFORM.
                    type = PlatformType.valueOf(platform);
                } catch (IllegalArgumentException ex) {
                    throw new RefusedRequestException(decode(19390, 9924), ErrorCode.INVALID_PLATFORM);
                }

                if (requestInfo.getApplicationId() == null) {
                    throw new BadRequestException(decode(19346, 28600));
                } else {
                    // The size check measures the raw attribute before StringUtil.toText converts
                    // it, so the limit applies to the received length.
                    checkSize(SizeableProperty.APPLICATION_ID, requestInfo.getApplicationId().length());
                }
                String applicationId = StringUtil.toText(requestInfo.getApplicationId());

                // check that the application is registered
                boolean exists = this.queue.hasApplication(type, applicationId);
                if (!exists) {                  
                    throw new RefusedRequestException(decode(19355, 19548), ErrorCode.UNKNOWN_APPLICATION);
                }
                
                if (requestInfo.getDeviceToken() == null) {
                    throw new BadRequestException(decode(19352, 31070));
                } else {
                    checkSize(SizeableProperty.DEVICE_TOKEN, requestInfo.getDeviceToken().length());
                }
                
                String deviceToken = StringUtil.toText(requestInfo.getDeviceToken());
                // The new token is optional and stays null when the command carries none; it is
                // size-checked with the same DEVICE_TOKEN limit as the current token.
                String newDeviceToken = null;                        
                if (requestInfo.getNewDeviceToken() != null) {
                    checkSize(SizeableProperty.DEVICE_TOKEN, requestInfo.getNewDeviceToken().length());
                    newDeviceToken = StringUtil.toText(requestInfo.getNewDeviceToken());
                }

                // create the request
                return MpnRequest.registerDevice(platform, applicationId, deviceToken, newDeviceToken);
            }

        } else if (requestInfo.isActivation()) {
            
            // Every subscription and device command below requires a device id; its absence is a
            // bad request.
            String deviceId = null;
            if (requestInfo.getDeviceId() != null) {
                checkSize(SizeableProperty.DEVICE_ID, requestInfo.getDeviceId().length());
                deviceId = StringUtil.toText(requestInfo.getDeviceId());
            } else {
                throw new BadRequestException(decode(19333, -8317));
            }
            
            String subscriptionId = null;
            boolean coalescing = false;
            // A subscription id and a coalescing flag are mutually exclusive; coalescing is read
            // only when no subscription id is given and otherwise stays false.
            if (requestInfo.getSubscriptionId() != null) {
                if (requestInfo.getCoalescing() != null) {
                    throw new BadRequestException(decode(19387, 16677));
                }
                checkSize(SizeableProperty.SUBSCRIPTION_ID, requestInfo.getSubscriptionId().length());
                subscriptionId = StringUtil.toText(requestInfo.getSubscriptionId());
            } else {
                if (requestInfo.getCoalescing() != null) {
                    // Boolean.parseBoolean yields true only for the text true in any letter case;
                    // every other value, including unknown text, gives false rather than an error.
                    coalescing = Boolean.parseBoolean(StringUtil.limit(requestInfo.getCoalescing(), 4));
                }
            }
            
            // check that data are valid
            if (clientItems == null) {              
                throw new BadRequestException(decode(19356, 11591));
            } else {
                // The first table is taken without a hasNext test; a second table makes the
                // request bad, so only single-table subscriptions pass.
                Iterator<?> iterator = clientItems.getTables();
                TableRequest clientItem = (TableRequest) iterator.next();
                if (iterator.hasNext()) {
                    throw new BadRequestException(decode(19335, -30180));
                }
                TableInfo itemDefinition = clientItem.getTableInfo();
                if (itemDefinition == null) {
                    throw new BadRequestException(decode(19349, 11532));
                } else {
                    // Group, schema, item names and field names are each measured against their
                    // own limit; the group and schema are read without a null test.
                    checkSize(SizeableProperty.GROUP_ID, itemDefinition.getGroup().length());

                    // An activation must name at least one item; a null or empty item array is
                    // refused as INVALID_SUBSCRIPTION.
                    if (itemDefinition.getItems() != null && itemDefinition.getItems().length != 0) {
                        for (ItemInfo spec : itemDefinition.getItems()) {
                            checkSize(SizeableProperty.ITEM_NAME, spec.getItem().name.length());
                        }
                    }
                    else {
                        throw new RefusedRequestException(decode(19338, -18233), ErrorCode.INVALID_SUBSCRIPTION);
                    }

                    checkSize(SizeableProperty.SCHEMA_NAME, itemDefinition.getSchema().length());

                    // At least one field is required as well; these fields are the list that
                    // updateSubscription later indexes when it resolves placeholders.
                    if (itemDefinition.getFields() != null && itemDefinition.getFields().length != 0) {
                        for (String field : itemDefinition.getFields()) {
                            checkSize(SizeableProperty.FIELD, field.length());
                        }
                    }
                    else {
                        throw new RefusedRequestException(decode(19388, 3220), ErrorCode.INVALID_SUBSCRIPTION);
                    }
                    
                    // Any snapshot setting, a length or the request flag, makes an MPN activation
                    // bad.
                    if (itemDefinition.getSnapshotLength() != null || itemDefinition.isSnapshotRequested()) {
                        throw new BadRequestException(decode(19359, 25139));
                    }
                }
            }
            
            String triggerExpression = null;
            if (requestInfo.getTrigger() != null) {
                checkSize(SizeableProperty.TRIGGER_EXP, requestInfo.getTrigger().length());
                triggerExpression = StringUtil.toText(requestInfo.getTrigger());
                // Here an empty trigger is refused, unlike modification, which accepts it.
                if (triggerExpression.isEmpty()) {
                    throw new RefusedRequestException(decode(19328, -12817), ErrorCode.INVALID_TRIGGER);
                }
            }

            // A notification format is mandatory for activation; when absent the request is
            // refused at the else branch below.
            if (requestInfo.getNotificationFormat() != null) {
                
                checkSize(SizeableProperty.NOTIFICATION_FORMAT, requestInfo.getNotificationFormat().length());
                String jsonNotificationFormat = StringUtil.toText(requestInfo.getNotificationFormat());
                assert jsonNotificationFormat != null;
                // The format text is parsed as JSON into a map; a parse that yields an empty map
                // is refused as INVALID_FORMAT.
                Map<String, Object> notificationFormat = NotificationFormats.parse(jsonNotificationFormat);
                if (notificationFormat.isEmpty()) {             
                    throw new RefusedRequestException(decode(19389, 11643), ErrorCode.INVALID_FORMAT);
                }

                // create the request
                return MpnRequest.activateSubscription(coalescing, deviceId, subscriptionId, notificationFormat, triggerExpression);
                
            } else {            
                throw new RefusedRequestException(decode(19342, 25898), ErrorCode.INVALID_FORMAT);
            }

        } else {            
            
            // A modification addresses an existing subscription, so the subscription id is
            // required and coalescing is forbidden.
            if (requestInfo.isModification()) {
                
                String deviceId = null;
                if (requestInfo.getDeviceId() != null) {
                    checkSize(SizeableProperty.DEVICE_ID, requestInfo.getDeviceId().length());
                    deviceId = StringUtil.toText(requestInfo.getDeviceId());
                } else {
                    throw new BadRequestException(decode(19331, 29808));
                }
                
                String subscriptionId;
                if (requestInfo.getSubscriptionId() != null) {
                    checkSize(SizeableProperty.SUBSCRIPTION_ID, requestInfo.getSubscriptionId().length());
                    subscriptionId = StringUtil.toText(requestInfo.getSubscriptionId());
                    if (requestInfo.getCoalescing() != null) {
                        throw new BadRequestException(decode(19349, 11532));
                    }
                
                } else {
                    throw new BadRequestException(decode(19348, 28381));
                }
                
                // check that data are valid
                if (clientItems == null) {
                    throw new BadRequestException(decode(19340, 13241));
                } else {
                    Iterator<?> iterator = clientItems.getTables();
                    TableRequest clientItem = (TableRequest) iterator.next();
                    if (iterator.hasNext()) {
                        throw new BadRequestException(decode(19350, -16690));
                    }
                    TableInfo itemDefinition = clientItem.getTableInfo();
                    if (itemDefinition == null) {
                        throw new BadRequestException(decode(19349, 11532));
                    } else {
                        checkSize(SizeableProperty.GROUP_ID, itemDefinition.getGroup().length());
                        // Unlike activation, items, fields and snapshot length must all be absent
                        // here; only the group and schema are size-checked.
                        if (itemDefinition.getItems() != null) {
                            throw new BadRequestException(decode(19384, 22813));
                        }
                        checkSize(SizeableProperty.SCHEMA_NAME, itemDefinition.getSchema().length());

                        if (itemDefinition.getFields() != null) {
                            throw new BadRequestException(decode(19339, 26909));
                        }

                        if (itemDefinition.getSnapshotLength() != null) {
                            throw new BadRequestException(decode(19378, 14320));
                        }
                    
                        // The snapshot length check above is taken to rule out a snapshot request
                        // too; this assertion states that.
                        assert !itemDefinition.isSnapshotRequested();
                    }
                }
                
                boolean triggerExists = false;
                String triggerExpression = null;
                if (requestInfo.getTrigger() != null) {
                    checkSize(SizeableProperty.TRIGGER_EXP, requestInfo.getTrigger().length());
                    triggerExpression = StringUtil.toText(requestInfo.getTrigger());
                    // An empty trigger is accepted and stored as null while triggerExists is still
                    // set, so the request carries an explicit null trigger rather than no trigger
                    // at all.
                    if (triggerExpression.isEmpty()) {
                        triggerExpression = null;
                    }
                    triggerExists = true;
                }
                
                // The exists flags let modifySubscription tell an attribute that was not sent
                // apart from one sent with a null value.
                boolean notificationFormatExists = false;
                Map<String, Object> notificationFormat = null;
                if (requestInfo.getNotificationFormat() != null) {

                    checkSize(SizeableProperty.NOTIFICATION_FORMAT, requestInfo.getNotificationFormat().length());
                    String jsonNotificationFormat = StringUtil.toText(requestInfo.getNotificationFormat());
                    assert jsonNotificationFormat != null;
                    notificationFormat = NotificationFormats.parse(jsonNotificationFormat);
                    if (notificationFormat.isEmpty()) {             
                        throw new RefusedRequestException(decode(19342, 25898), ErrorCode.INVALID_FORMAT);
                    }
                    notificationFormatExists = true;
                }
                
                // create the request
                return MpnRequest.modifySubscription(deviceId, subscriptionId, notificationFormatExists, notificationFormat, triggerExists, triggerExpression);
                
            } else if (requestInfo.isDeactivation()) {
                
                String deviceId = null;
                if (requestInfo.getDeviceId() != null) {
                    checkSize(SizeableProperty.DEVICE_ID, requestInfo.getDeviceId().length());
                    deviceId = StringUtil.toText(requestInfo.getDeviceId());
                } else {
                    throw new BadRequestException(decode(19331, 29808));
                }
                
                String subscriptionId = null;
                if (requestInfo.getSubscriptionId() != null) {
                    checkSize(SizeableProperty.SUBSCRIPTION_ID, requestInfo.getSubscriptionId().length());
                    subscriptionId = StringUtil.toText(requestInfo.getSubscriptionId());
                }

                // The status filter is optional; Enums.parse is called only to validate it, and
                // the limited raw text, not the parsed constant, goes into the request.
                String status = null;
                if (requestInfo.getStatusFilter() != null) {
                    status = StringUtil.limit(requestInfo.getStatusFilter(), MAX_STATUS_LENGTH);
                    // check status name
                    try {
                        Enums.parse(SubscriptionStatus.class, status);
                    } catch (IllegalArgumentException ex) {
                        throw new BadRequestException(decode(19341, -30971));
                    }

                }
                
                // check that data are valid
                if (subscriptionId != null && status != null) {
                    throw new BadRequestException(decode(19351, -3234));
                }        
                
                // create the request
                return MpnRequest.deactivateSubscriptions(deviceId, subscriptionId, status);
                
            } else if (requestInfo.isDeviceOperation()) {
                
                // Device operations carry nothing but the device id.
                String deviceId = null;
                if (requestInfo.getDeviceId() != null) {
                    checkSize(SizeableProperty.DEVICE_ID, requestInfo.getDeviceId().length());
                    deviceId = StringUtil.toText(requestInfo.getDeviceId());
                } else {
                    throw new BadRequestException(decode(19331, 29808));
                }

                // create the request
                return MpnRequest.deviceOperation(deviceId);
                
            } else {          
                throw new BadRequestException(decode(19347, -16400));
            }
        }
    }

	/**
	 * Second stage for a request that parseRequest built as an activation or a modification: it
	 * rebuilds the request with every field placeholder in the trigger and format resolved against
	 * this table request's group, schema and field list.
	 */
	public MpnRequest updateSubscription(String adapterSet, SessionContext context, TableRequest tableRequest, MpnRequest req, SessionLogger listener) throws BadRequestException, RefusedRequestException, RequestFailureException, MetadataRequestException {

	    assert req.getType() == MpnRequestType.ActivateSubscription || req.getType() == MpnRequestType.ModifySubscription;

        // resolve all dynamic template tokens
        
        boolean coalescing = req.isCoalescing();
        String deviceId = req.getDeviceId();
        String subscriptionId = req.getSubscriptionId();
        
        TableInfo itemDefinition = tableRequest.getTableInfo();
        if (itemDefinition == null) {
            throw new BadRequestException(decode(19349, 11532));
        } else {
            String groupName = StringUtil.toText(itemDefinition.getGroup());
            // The schema is read from its expression form, which is what the metadata provider is
            // given when it resolves field names.
            String schemaName = itemDefinition.getSchemaExpression().expression;
            List<String> fieldNames = null;
            // The field array is copied into a list so indexOf can find a resolved name's
            // position; when the table has no fields the list stays null.
            if (itemDefinition.getFields() != null) {
                fieldNames = new LinkedList<String>();
                Collections.addAll(fieldNames, itemDefinition.getFields());
            }
            
            // One cache serves both the trigger and the format, so a field name used in both, or
            // used repeatedly, is sent to the metadata provider only once per call.
            Map<String, String> mappingCache = new HashMap<String, String>();
            
            String trigger = null;
            // Only a modification may lack a trigger; its trigger then stays null and skips
            // resolution.
            if (req.hasTrigger()) {
                trigger = resolveTemplate(req.getTrigger(), fieldNames, groupName, schemaName, context, adapterSet, mappingCache, listener);    
                
            } else {
                assert req.getType() == MpnRequestType.ModifySubscription;
                trigger = req.getTrigger();
                assert trigger == null;
            }
            
            Map<String, Object> format = null;
            if (req.hasNotificationFormat()) {
                // Walks the whole parsed JSON format, resolving every string inside it; the result
                // is the same nested shape, built from new collections.
                format = (Map<String, Object>) resolveValue(req.getNotificationFormat(), fieldNames, groupName, schemaName, context, adapterSet, mappingCache, listener);    
                
            } else {
                assert req.getType() == MpnRequestType.ModifySubscription;
                format = req.getNotificationFormat();
                assert format == null;
            }
            
            // Activation gets a fresh request from the saved attributes; modification goes through
            // withResolvedValues, which receives the original request along with the new values.
            if (req.getType() == MpnRequestType.ActivateSubscription) {
                return MpnRequest.activateSubscription(coalescing, deviceId, subscriptionId, format, trigger);
                
            } else {
                assert req.getType() == MpnRequestType.ModifySubscription;
                assert !req.isCoalescing();
                return MpnRequest.withResolvedValues(req, format, trigger);
            }
        }
    }

	/**
	 * Looks up the maximum length for the property on every call and refuses with
	 * PROPERTY_TOO_LONG when the size exceeds it; a size equal to the limit passes, so with a
	 * limit of 64 a length of 64 is accepted and 65 is refused.
	 */
	private void checkSize(SizeableProperty sizeableProperty, int size) throws RequestFailureException, RefusedRequestException {

		int maxSize;
		try {
			maxSize = this.sizeLimits.getMaxLength(sizeableProperty);
			
			if (size > maxSize) {
				throw new RefusedRequestException(decode(19329, -10546) + sizeableProperty.getPropertyName() + decode(19386, 923), ErrorCode.PROPERTY_TOO_LONG);
			}
		} catch (MpnDbException ex) {
			// A failure to read the limits is reported as a request failure with the database
			// message appended, not as a refusal.
			throw new RequestFailureException(decode(19344, 16602) + ex.getMessage(), ex);
		}
	}

    /**
     * Recursive walk of a parsed JSON value that returns a new value with string templates
     * resolved; every string on the way, map keys included, goes through resolveTemplate with the
     * same cache.
     */
    private Object resolveValue(Object value, List<String> fieldList, String group, String schema, SessionContext context, String adapterSet, Map<String, String> mappingCache, SessionLogger listener) throws RefusedRequestException, RequestFailureException, MetadataRequestException {
        
        // basically, look for templates in the input argument
        // if not found, return the argument itself
        // if found, resolve the placeholders, to get the resulting String
        
        if (value == null) {
            return null;
            
        } else if (Boolean.class.isAssignableFrom(value.getClass())) {
            // Booleans and numbers cannot hold placeholders, so the same instance is returned.
            return value;
            
        } else if (Number.class.isAssignableFrom(value.getClass())) {
            return value;
            
        } else if (String.class.isAssignableFrom(value.getClass())) {
            return resolveTemplate((String) value, fieldList, group, schema, context, adapterSet, mappingCache, listener);
            
        } else if (List.class.isAssignableFrom(value.getClass())) {
            // Lists are copied element by element in order, so the result has the same length and
            // ordering.
            List<Object> list = (List<Object>)value;
            List<Object> newList = new ArrayList<Object>(list.size());
            for (Object object : list) {
                newList.add(resolveValue(object, fieldList, group, schema, context, adapterSet, mappingCache, listener));
            }
            return newList;
            
        } else if (Map.class.isAssignableFrom(value.getClass())) {
            Map<Object, Object> map = (Map<Object, Object>)value;
            // Keys are resolved as well as values; if two keys resolve to equal strings, the later
            // put in the map's iteration order replaces the earlier one.
            Map<Object, Object> newMap = new HashMap<Object, Object>(map.size());
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                newMap.put(resolveValue(entry.getKey(), fieldList, group, schema, context, adapterSet, mappingCache, listener),
                        resolveValue(entry.getValue(), fieldList, group, schema, context, adapterSet, mappingCache, listener));
            }
            return newMap;  
            
        } else {
            // Any other type cannot come from the JSON parser's maps, lists, strings, numbers and
            // booleans and ends the update with a request failure naming the class.
            throw new RequestFailureException(decode(19379, -10486) + value.getClass(), true);
        }
    }
    
    /**
     * Resolves one template: each placeholder naming a field or a field ordinal is mapped to the
     * field's 1-based position in fieldList, and the template is then filled with the list of
     * these values.
     */
    private String resolveTemplate(String originalTemplate, List<String> fieldList, String group, String schema, SessionContext context, String adapterSet, Map<String, String> mappingCache, SessionLogger listener) throws RefusedRequestException, RequestFailureException, MetadataRequestException {
        
        if (originalTemplate == null) {
            return null;
            
        } else {

            FormatTemplate formatTemplate = new FormatTemplate(originalTemplate);
            // A template with no placeholders is returned unchanged, so the metadata provider and
            // the field list are not consulted.
            if (formatTemplate.getPlaceholders().size() == 0) {
                // no placeholders: return the original template
                return originalTemplate;
                
            } else {
                
                MetadataProvider provider = context.getMetadataProvider();
                // One slot per subscription field, all null at first; a placeholder sets the slot
                // of the field it refers to, and slots left null are handed to fill as null.
                List<String> values = new ArrayList<String>(fieldList.size());
                for (int i = 0; i < fieldList.size(); i++) {
                    values.add(null);
                }
                
                for (Placeholder token : formatTemplate.getPlaceholders()) {
                    
                    String fieldName;
                    switch (token.kind) {
                    case FIELD_NAME:
                        // A cache hit skips both the prefix test and the provider call, since only
                        // names that passed them are ever stored.
                        String resolved = mappingCache.get(token.fieldName);
                        if (resolved == null) {
                            // such tokens are left unresolved
                            if (token.fieldName.startsWith(decode(19336, 29768))) {
                                continue;
                            }
                            String[] results;
                            try {
                                // The provider maps the placeholder name to real field names for
                                // this user, adapter set, group and schema.
                                results = provider.resolveFieldNames(context.getUser(), adapterSet, group, schema, token.fieldName);
                            } catch (MetadataProviderException ex) {
                                // Provider failures become request failures; schema and item
                                // errors are logged as warnings and refused with their own error
                                // codes.
                                throw new RequestFailureException(ex.getMessage(), ex);
                            } catch (SchemaException ex) {
                                listener.warn(decode(19334, 13085), ex);
                                throw new RefusedRequestException(ex.getMessage(), ErrorCode.SCHEMA_ERROR);
                            } catch (ItemsException ex) {
                                listener.warn(decode(19385, 4424), ex);
                                throw new RefusedRequestException(ex.getMessage(), ErrorCode.ITEMS_ERROR);
                            }

                            // The name must resolve to exactly one field; zero or several results
                            // make the reference invalid.
                            if (results.length != 1) {      
                                throw new RefusedRequestException(decode(19353, 9310) + token.fieldName + decode(19332, 29134), ErrorCode.INVALID_FIELD_REFERENCE);      
                            }
                            fieldName = results[0]; 
                            mappingCache.put(token.fieldName, fieldName);
                        } else {
                            fieldName = resolved;
                        }
                        
                        // The resolved name must also be one of the subscribed fields; a field not
                        // subscribed is refused even if the provider knows it.
                        int resolvedIndex = fieldList.indexOf(fieldName);
                        if (resolvedIndex < 0) {
                            throw new RefusedRequestException(decode(19357, 6165) + token.fieldName + decode(19330, 17395), ErrorCode.INVALID_FIELD_REFERENCE);
                        }
                        
                        // Stores a fixed prefix plus the 1-based position: a name resolving to the
                        // third field, index 2, sets slot 2 to the prefix followed by 3.
                        String value = decode(19358, -20644) + (resolvedIndex + 1);
                        values.set(resolvedIndex, value);
                        break;
                    case FIELD_ORDINAL:
                        // Ordinals are 1-based: with three fields, ordinal 3 sets slot 2 and
                        // ordinal 4 is refused as an invalid field reference.
                        if (token.index <= fieldList.size()) {
                            fieldName = decode(19337, 17051) + token.index;
                            values.set(token.index - 1, fieldName);
                        } else{
                            throw new RefusedRequestException(decode(19391, 22328) + token.index + decode(19345, -6856), ErrorCode.INVALID_FIELD_REFERENCE);
                        }

                        break;
                    }
                }

                // execute the resolution and return the jsonized String
                return formatTemplate.fill(fieldList, values).toString();
            }
        }
    } 

    /**
     * Reverses the per-character mask of a packed chunk: each char is XORed with the block key
     * combined with one of seven masks chosen by position modulo 7. With key 99, the char at index
     * 8 uses mask 63, so it is XORed with 99 ^ 63 = 92.
     */
    private static String unmask(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int index = 0;
        // A do-while, so index 0 is processed before the length is compared.
        do {
            int mask;
            switch (index % 7) {
                case 0: mask = 17; break;
                case 1: mask = 63; break;
                case 2: mask = 122; break;
                case 3: mask = 38; break;
                case 4: mask = 76; break;
                case 5: mask = 90; break;
                default: mask = 25; break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    // decodes an entry of the string table on first use
    private static String decode(int id, int seed) {
        // The slot is the id XORed with 0x4b9a: id 19354 selects slot 0, and id 19343 selects slot
        // 21 because 0x4B8F ^ 0x4B9A is 0x15.
        int index = (id ^ 0x4b9a) & 0xffff;
        if (DECODED_STRINGS[index] == null) {
            char[] chars = ENCODED_STRINGS[index].toCharArray();
            // The low byte of the entry's first char chooses, through substitution, a shift that
            // is subtracted from both starting keys.
            int shift = substitution(chars[0] & 0xff);
            // The even key starts from the seed's low byte and the odd key from its second byte,
            // each reduced by the shift and wrapped into 0..255: seed -8126 gives bytes 66 and
            // 224, so a shift of 100 would give keys 222 and 124.
            int evenKey = (seed & 0xff) - shift;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xffff) >>> 8) - shift;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int j = 0; j < chars.length; j++) {
                if (j % 2 == 0) {
                    chars[j] = (char) (chars[j] ^ evenKey);
                    // After each char the key is rotated right by 3 within 8 bits and XORed with
                    // the just-decoded char, so every output char depends on all earlier chars at
                    // positions of the same parity; key 1, for instance, rotates to 32 before the
                    // XOR.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[j]) & 0xff;
                } else {
                    chars[j] = (char) (chars[j] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[j]) & 0xff;
                }
            }
            // Stored before returning, so later calls with the same slot skip the decoding loop.
            DECODED_STRINGS[index] = new String(chars).intern();
        }
        return DECODED_STRINGS[index];
    }

    /**
     * Fixed byte-to-byte lookup used by decode to derive its key shift; inputs 0 to 254 are
     * listed, and the one remaining masked value, 255, falls to the default.
     */
    private static int substitution(int value) {
        switch (value) {
            case 0: return 130;
            case 1: return 117;
            case 2: return 237;
            case 3: return 191;
            case 4: return 199;
            case 5: return 27;
            case 6: return 183;
            case 7: return 26;
            case 8: return 71;
            case 9: return 152;
            case 10: return 178;
            case 11: return 90;
            case 12: return 78;
            case 13: return 22;
            case 14: return 218;
            case 15: return 212;
            case 16: return 30;
            case 17: return 108;
            case 18: return 173;
            case 19: return 101;
            case 20: return 149;
            case 21: return 42;
            case 22: return 214;
            case 23: return 208;
            case 24: return 99;
            case 25: return 10;
            case 26: return 182;
            case 27: return 241;
            case 28: return 89;
            case 29: return 167;
            case 30: return 120;
            case 31: return 254;
            case 32: return 39;
            case 33: return 28;
            case 34: return 113;
            case 35: return 126;
            case 36: return 45;
            case 37: return 15;
            case 38: return 112;
            case 39: return 52;
            case 40: return 80;
            case 41: return 134;
            case 42: return 201;
            case 43: return 96;
            case 44: return 226;
            case 45: return 69;
            case 46: return 160;
            case 47: return 159;
            case 48: return 75;
            case 49: return 19;
            case 50: return 192;
            case 51: return 107;
            case 52: return 9;
            case 53: return 40;
            case 54: return 249;
            case 55: return 138;
            case 56: return 128;
            case 57: return 200;
            case 58: return 213;
            case 59: return 195;
            case 60: return 180;
            case 61: return 70;
            case 62: return 157;
            case 63: return 43;
            case 64: return 156;
            case 65: return 127;
            case 66: return 65;
            case 67: return 185;
            case 68: return 174;
            case 69: return 247;
            case 70: return 246;
            case 71: return 12;
            case 72: return 60;
            case 73: return 155;
            case 74: return 223;
            case 75: return 222;
            case 76: return 215;
            case 77: return 141;
            case 78: return 103;
            case 79: return 163;
            case 80: return 102;
            case 81: return 54;
            case 82: return 217;
            case 83: return 209;
            case 84: return 95;
            case 85: return 219;
            case 86: return 204;
            case 87: return 2;
            case 88: return 63;
            case 89: return 25;
            case 90: return 98;
            case 91: return 94;
            case 92: return 77;
            case 93: return 37;
            case 94: return 187;
            case 95: return 32;
            case 96: return 8;
            case 97: return 84;
            case 98: return 86;
            case 99: return 186;
            case 100: return 236;
            case 101: return 164;
            case 102: return 23;
            case 103: return 24;
            case 104: return 56;
            case 105: return 229;
            case 106: return 181;
            case 107: return 81;
            case 108: return 55;
            case 109: return 48;
            case 110: return 13;
            case 111: return 245;
            case 112: return 206;
            case 113: return 6;
            case 114: return 31;
            case 115: return 240;
            case 116: return 119;
            case 117: return 253;
            case 118: return 135;
            case 119: return 207;
            case 120: return 166;
            case 121: return 29;
            case 122: return 176;
            case 123: return 85;
            case 124: return 235;
            case 125: return 5;
            case 126: return 97;
            case 127: return 132;
            case 128: return 109;
            case 129: return 83;
            case 130: return 220;
            case 131: return 3;
            case 132: return 224;
            case 133: return 58;
            case 134: return 231;
            case 135: return 153;
            case 136: return 190;
            case 137: return 165;
            case 138: return 197;
            case 139: return 34;
            case 140: return 238;
            case 141: return 18;
            case 142: return 252;
            case 143: return 169;
            case 144: return 33;
            case 145: return 175;
            case 146: return 250;
            case 147: return 139;
            case 148: return 51;
            case 149: return 136;
            case 150: return 79;
            case 151: return 74;
            case 152: return 148;
            case 153: return 62;
            case 154: return 225;
            case 155: return 59;
            case 156: return 87;
            case 157: return 233;
            case 158: return 203;
            case 159: return 41;
            case 160: return 105;
            case 161: return 243;
            case 162: return 47;
            case 163: return 104;
            case 164: return 91;
            case 165: return 67;
            case 166: return 168;
            case 167: return 68;
            case 168: return 188;
            case 169: return 124;
            case 170: return 172;
            case 171: return 7;
            case 172: return 125;
            case 173: return 49;
            case 174: return 35;
            case 175: return 146;
            case 176: return 17;
            case 177: return 115;
            case 178: return 129;
            case 179: return 121;
            case 180: return 145;
            case 181: return 38;
            case 182: return 140;
            case 183: return 82;
            case 184: return 179;
            case 185: return 4;
            case 186: return 161;
            case 187: return 234;
            case 188: return 122;
            case 189: return 1;
            case 190: return 248;
            case 191: return 230;
            case 192: return 196;
            case 193: return 228;
            case 194: return 150;
            case 195: return 171;
            case 196: return 251;
            case 197: return 184;
            case 198: return 133;
            case 199: return 110;
            case 200: return 64;
            case 201: return 147;
            case 202: return 11;
            case 203: return 210;
            case 204: return 93;
            case 205: return 73;
            case 206: return 205;
            case 207: return 239;
            case 208: return 123;
            case 209: return 114;
            case 210: return 216;
            case 211: return 21;
            case 212: return 177;
            case 213: return 66;
            case 214: return 106;
            case 215: return 189;
            case 216: return 50;
            case 217: return 131;
            case 218: return 142;
            case 219: return 244;
            case 220: return 36;
            case 221: return 194;
            case 222: return 227;
            case 223: return 46;
            case 224: return 14;
            case 225: return 255;
            case 226: return 154;
            case 227: return 143;
            case 228: return 151;
            case 229: return 242;
            case 230: return 57;
            case 231: return 44;
            case 232: return 92;
            case 233: return 232;
            case 234: return 158;
            case 235: return 111;
            case 236: return 137;
            case 237: return 61;
            case 238: return 0;
            case 239: return 72;
            case 240: return 16;
            case 241: return 198;
            case 242: return 144;
            case 243: return 100;
            case 244: return 202;
            case 245: return 116;
            case 246: return 211;
            case 247: return 170;
            case 248: return 162;
            case 249: return 193;
            case 250: return 20;
            case 251: return 221;
            case 252: return 88;
            case 253: return 76;
            case 254: return 118;
            default: return 53;
        }
    }

}
