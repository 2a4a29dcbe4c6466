/*
 * Turns queued push operations into APNS HTTP/2 notifications and sends them through one Pushy
 * ApnsClient per configured topic. The constructor reads the optional configuration file into
 * per-topic Endpoint records and timing settings, then builds a client for each certificate-based
 * endpoint; close() releases those clients. sendNotification builds the JSON payload, or hands the
 * work to a NotificationCallback, and send dispatches the result with a ResponseListener attached.
 * onResponse forwards to handleResponse, which completes or fails the operation on its queue.
 * Every log text, configuration key and server name goes through decode(), so the static
 * initializer must fill both string tables before any of this runs.
 */
package com.soldanor.mpn.push;

import com.soldanor.common.ConfigurationException;
import com.soldanor.common.NotificationException;
import com.soldanor.common.Identifier;
import com.soldanor.init.Registry;
import com.soldanor.init.ConfigFormatException;
import com.soldanor.init.ConfigReader;
import com.soldanor.init.ConfigValueException;
import com.soldanor.init.Logger;
import com.soldanor.init.ConfigLocator;
import com.soldanor.mpn.CommandQueue;
import com.soldanor.mpn.apns.AbstractPushProvider;
import com.soldanor.mpn.apns.ConfigHandler;
import com.soldanor.mpn.apns.NotificationCallback;
import com.soldanor.mpn.apns.Operation;
import com.soldanor.mpn.apns.ProtocolVersion;
import com.soldanor.mpn.apns.ResponseListener;
import com.soldanor.mpn.apns.SendException;
import com.soldanor.mpn.json.JsonSerializer;
import com.soldanor.mpn.format.payload.PayloadFields;
import com.soldanor.mpn.request.Session2;
import com.turo.pushy.apns.ApnsClient;
import com.turo.pushy.apns.ApnsClientBuilder;
import com.turo.pushy.apns.ApnsPushNotification;
import com.turo.pushy.apns.PushNotificationResponse;
import com.turo.pushy.apns.util.SimpleApnsPushNotification;
import com.turo.pushy.apns.util.concurrent.PushNotificationFuture;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A {@link AbstractPushProvider} based on the APNS HTTP/2 API.
 */
public class ApnsAdapter extends AbstractPushProvider {

    /**
     * Root logger for the adapter; getLogger(Operation) derives a child per topic from it, and
     * every per-request method logs through that child.
     */
    private static final Logger logger;

    // logger passed to the configuration file reader
    private static final Logger configLogger;

    // logger passed to the device store operations
    private static final Logger storeLogger;

    /**
     * Default polling interval, in milliseconds.
     */
    public static final long DEFAULT_RETRY_MS = 1000L;

    /**
     * Default number of concurrent connections.
     */
    public static final int DEFAULT_CONCURRENT_CONNECTIONS = 1;

    /**
     * Default connection timeout, in milliseconds.
     */
    public static final long DEFAULT_CONNECTION_TIMEOUT_MS = 30000L;

    /**
     * Used only when no configuration file is found or the file omits the buffer size;
     * getBufferSize returns it.
     */
    private static final int DEFAULT_BUFFER_SIZE = 4096;

    private static final String LABEL;

    /**
     * Settings for one configured topic. certificateFile and certificatePassword are set only for
     * the two SINGLE_* modes, and keyFile only when the topic starts with the decoded prefix. The
     * mode decides whether the constructor builds a client and whether send contacts APNS at all.
     */
    private static class Endpoint {
        File keyFile;
        List<String> fields;
        File certificateFile;
        String certificatePassword;
        ProtocolVersion mode;
    }

    /**
     * Keyed by topic. It is filled only in the constructor and only read afterwards; a repeated
     * topic in the file overwrites the earlier entry.
     */
    private final Map<String,Endpoint> endpointsByKey;

    /**
     * Returned by getTimeout in milliseconds. It is always positive when read from the file,
     * because the constructor rejects zero and negative values.
     */
    private final long pollInterval;

    /**
     * Applied only to the SINGLE_PEM_HTTP2 client builder. The P12 builder leaves the Pushy
     * default in place.
     */
    private final int concurrentConnections;

    /**
     * Connection timeout in milliseconds, passed to both client builders.
     */
    private final long connectionTimeout;

    private final int bufferSize;

    /**
     * Holds entries only for endpoints whose mode is SINGLE_P12_HTTP2 or SINGLE_PEM_HTTP2. send
     * throws SendException for any topic that has no entry here.
     */
    private final Map<String,ApnsClient> clientsByKey;

    /**
     * Filled once by the static initializer, in the order the pieces are read. decode() addresses
     * it by index.
     */
    private static final String[] encryptedStrings;

    /**
     * Cache parallel to encryptedStrings. decode() fills each slot on the first request for that
     * index.
     */
    private static final String[] decryptedStrings;

    // builds the table of encoded strings, later decoded on demand by decode()
    static {
        // Both tables have 78 slots, so every index computed by decode() must fall below 78.
        String[] strings = new String[78];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Only the first piece has a fixed length of 36. Each later length is read from the
        // character that sits just before its piece.
        int partLength = 36;
        int position = -1;
        int key = 74;
        boolean lastPart = false;
        // Because position starts at -1 and is incremented first, the first piece is data[0,36).
        // position then advances to 36; if more data follows, the character at 36 gives the next
        // length, and the next piece starts at 37. The length character is skipped that way each
        // time.
        while (true) {
            position++;
            String part = data.substring(position, position + partLength);
            char[] chars = part.toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask repeats with a period of 7, so index 7 reuses the mask of index 0. Each
                // character is XORed with the block key combined with that mask.
                switch (index % 7) {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 76;
                    break;
                case 2:
                    mask = 97;
                    break;
                case 3:
                    mask = 8;
                    break;
                case 4:
                    mask = 8;
                    break;
                case 5:
                    mask = 92;
                    break;
                default:
                    mask = 85;
                    break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // count increments only here, so strings land in the table in the order their pieces
            // appear across both blocks.
            strings[count++] = new String(chars).intern();
            position += partLength;
            // Keeps reading the current block while data remains. When the first block is used up,
            // the loop switches to the second block; when the second is used up, lastPart ends the
            // loop.
            if (position < dataLength) {
                partLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            // second block of encoded strings
            data = "";
            dataLength = data.length();
            partLength = 18;
            position = -1;
            key = 98;
            lastPart = true;
        }
        // The tables must be assigned before any decode() call, which is why the logger and
        // registry setup comes after this point.
        encryptedStrings = strings;
        decryptedStrings = new String[78];
        LABEL = decode(-24108, -28190);
        logger = Logger.getLogger(decode(-24169, 14773));
        configLogger = Logger.getLogger(decode(-24088, -24592));
        storeLogger = Logger.getLogger(decode(-24091, 9848));
        // Two names are registered with Registry when the class loads, before any adapter is
        // constructed.
        Registry.register(decode(-24083, 8488));
        Registry.register(decode(-24124, -12541));
    }

    /**
     * Creates the adapter from the given configuration and from the optional
     * configuration file.
     *
     * @param queue the queue that takes the outcome of each notification.
     *
     * @throws ConfigurationException if a parameter is invalid or a client cannot be created.
     */
    public ApnsAdapter(CommandQueue queue) throws ConfigurationException {
        // The superclass receives the queue that takes the outcome of each notification.
        super(queue);

        endpointsByKey = new HashMap<String,Endpoint>();

        try {
            // A null result means there is no configuration file. In that case all four settings
            // take their defaults and no endpoints are defined, so no clients are built and
            // isRegistered is false unless redirectQueue is set.
            File f = ConfigLocator.find(decode(-24070, 13796), null);
            if (f == null) {
                pollInterval = DEFAULT_RETRY_MS;
                concurrentConnections = DEFAULT_CONCURRENT_CONNECTIONS;
                connectionTimeout = DEFAULT_CONNECTION_TIMEOUT_MS;
                bufferSize = DEFAULT_BUFFER_SIZE;
            } else {
                // A path that was found but is missing or not a regular file is a configuration
                // error, not a fall-back to defaults.
                if (!f.exists() || !f.isFile()) {
                    throw new ConfigurationException(decode(-24118, -6726));
                }

                ConfigReader fileparams = new ConfigReader(f, new ConfigHandler(this), configLogger);

                // The endpoint count defaults to 0. Endpoints are numbered 1 to n, and each key is
                // built as prefix + index + suffix; for example, index 2 reads the topic key
                // carrying the number 2.
                int n = fileparams.getInt(decode(-24166, -19541), 0);

                for (int i=1; i<=n; i++){
                    String topic = fileparams.getString(decode(-24081, -18240) + i + decode(-24170, -19369));

                    Endpoint endpoint = new Endpoint();

                    // valueOf throws IllegalArgumentException for a name that is not a
                    // ProtocolVersion constant. That exception becomes a ConfigurationException
                    // naming the file and the endpoint index.
                    try {
                        endpoint.mode = ProtocolVersion.valueOf(fileparams.getString(decode(-24168, 26498) + i + decode(-24117, -21070)));
                    } catch (IllegalArgumentException e) {
                        throw new ConfigurationException(decode(-24079, -4490) + fileparams.getName() + decode(-24071, 27157) + i + decode(-24103, -18884));
                    }

                    // Only the two certificate modes read a certificate file and password. Every
                    // other mode leaves both null.
                    switch (endpoint.mode) {
                    case SINGLE_P12_HTTP2:
                    case SINGLE_PEM_HTTP2:
                        // The certificate file must exist and be a regular file, or construction
                        // stops with the endpoint index in the message.
                        File certFile = fileparams.getFile(decode(-24168, 26498) + i + decode(-24069, -13263));
                        if (!certFile.exists() || !certFile.isFile()) {
                            throw new ConfigurationException(decode(-24077, -13145) + fileparams.getName() + decode(-24085, 21899) + i + decode(-24094, 23180));
                        }
                        String password = fileparams.getString(decode(-24168, 26498) + i + decode(-24162, -17163));

                        endpoint.certificateFile = certFile;
                        endpoint.certificatePassword = password;
                        break;

                    default:
                        break;
                    }

                    // The key file is read only for topics that start with the decoded prefix.
                    // getCertificatePath returns this file, not certificateFile.
                    if (topic.startsWith(decode(-24098, 26737))) {
                        File tokenFile = fileparams.getFile(decode(-24168, 26498) + i + decode(-24092, -22101));
                        if (!tokenFile.exists() || !tokenFile.isFile()) {
                            throw new ConfigurationException(decode(-24077, -13145) + fileparams.getName() + decode(-24066, 128) + i + decode(-24080, -3769));
                        }

                        endpoint.keyFile = tokenFile;
                    }

                    // The field names for endpoint i come from readFieldNames, and getFieldNames
                    // later returns this list for the topic.
                    endpoint.fields = readFieldNames(fileparams, i);

                    endpointsByKey.put(topic, endpoint);
                }

                // Only the poll interval is range-checked. The connection count, timeout and
                // buffer size are taken as read.
                pollInterval = fileparams.getLong(decode(-24084, 12417), DEFAULT_RETRY_MS);
                if (pollInterval <= 0) {
                    throw new ConfigurationException(decode(-24077, -13145) + fileparams.getName() + decode(-24126, -9591));
                }

                concurrentConnections = fileparams.getInt(decode(-24097, -28430), DEFAULT_CONCURRENT_CONNECTIONS);
                connectionTimeout = fileparams.getLong(decode(-24107, 10445), DEFAULT_CONNECTION_TIMEOUT_MS);
                bufferSize = fileparams.getInt(decode(-24095, 17630), DEFAULT_BUFFER_SIZE);
            }

        } catch (IOException e) {
            throw new ConfigurationException(e.getMessage());
        } catch (ConfigFormatException e) {
            throw new ConfigurationException(e.getMessage());
        } catch (ConfigValueException e) {
            throw new ConfigurationException(e.getMessage());
        }

        // Created only after configuration succeeds. A configuration failure throws before this
        // point, so close() is never reached without the map.
        clientsByKey = new ConcurrentHashMap<String,ApnsClient>();
        try {
            // Client construction iterates endpointsByKey, so the order in which clients are built
            // follows HashMap order, not file order.
            for (String key : endpointsByKey.keySet()) {
                Endpoint ep = endpointsByKey.get(key);
                switch (ep.mode) {
                case SINGLE_P12_HTTP2:
                    logger.info(decode(-24121, -11961) + key + decode(-24128, 13497));
                    // The P12 builder sets the timeout and credentials but not the
                    // concurrent-connection count.
                    ApnsClient client = new ApnsClientBuilder()
                        .setConnectionTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                        .setClientCredentials(ep.certificateFile, ep.certificatePassword)
                        .setApnsServer(decode(-24067, 22377))
                        .build();
                    clientsByKey.put(key, client);
                    logger.info(decode(-24106, -31122) + key);
                    break;

                case SINGLE_PEM_HTTP2:
                    logger.info(decode(-24112, 17320) + key + decode(-24072, 23159));
                    // The PEM builder also passes concurrentConnections, and it points at a
                    // different decoded server name than the P12 case.
                    client = new ApnsClientBuilder()
                        .setConcurrentConnections(concurrentConnections)
                        .setConnectionTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                        .setClientCredentials(ep.certificateFile, ep.certificatePassword)
                        .setApnsServer(decode(-24078, -32257))
                        .build();
                    clientsByKey.put(key, client);
                    logger.info(decode(-24119, 13023) + key);
                    break;

                // NONE endpoints get no client. Any mode without a case here falls out of the
                // switch and also gets no client.
                case NONE:
                    // do nothing
                }
            }
        } catch (Exception e) {
            // Closes any clients already built before the failure, then wraps the cause into a
            // ConfigurationException.
            close();
            throw new ConfigurationException(decode(-24093, -17970) + e.getMessage(), e);
        }
    }

    /**
     * Closes the APNS clients.
     */
    public void close() {
        // Closes every client built by the constructor. The map is not cleared, so a second call
        // reaches the same clients again.
        for (ApnsClient client : clientsByKey.values()) {
            client.close();
        }
    }

    @Override
    public void initialize() {
        // Adds nothing to the superclass initialization.
        super.initialize();
    }

    @Override
    public String getProtocolName() {
        return decode(-24172, -25462);
    }

    @Override
    public Logger getLogger(Operation req) {
        // The child logger is named by the operation's topic, so log lines from one request carry
        // its topic.
        return logger.getChild(req.topic);
    }

    @Override
    public long getTimeout() {
        // The timeout reported to the superclass is the configured poll interval, in milliseconds.
        return pollInterval;
    }

    @Override
    public long getBufferSize() {
        return bufferSize;
    }

    @Override
    public boolean isRegistered(String endpoint) {
        // When redirectQueue is set, every endpoint counts as registered. This matches send, which
        // then forwards every operation to redirectQueue.
        return redirectQueue != null || endpointsByKey.containsKey(endpoint);
    }

    /**
     * Returns the path of the key file configured for the specified endpoint.
     *
     * @param endpoint the name of the endpoint.
     *
     * @return the key file path in a string, or null if the endpoint is unknown or has no key file.
     */
    @Override
    public String getCertificatePath(String endpoint) {
        // Returns null for an unknown topic and for a topic without the key-file prefix.
        Endpoint ep = endpointsByKey.get(endpoint);
        if (ep != null && ep.keyFile != null) {
            return ep.keyFile.toString();
        }
        return null;
    }

    @Override
    protected List<String> getFieldNames(String endpoint) {
        // Returns null for a topic that was not configured.
        if (endpointsByKey.containsKey(endpoint)) {
            return endpointsByKey.get(endpoint).fields;
        }
        return null;
    }

    @Override
    protected ApnsPushNotification sendNotification(Operation req, Map<String,Object> payload) throws NotificationException {
        // Returns the notification to send, or null when the work is handed to a callback.
        Logger logger = getLogger(req);
        PayloadFields original = new PayloadFields(payload);

        // When the payload mode equals the decoded value and the request has no badge, a
        // NotificationCallback finishes the notification. It runs through Session2 on the
        // monitor's executor, and the method returns null at once. The null check comes first so
        // that equals() is never called on a missing mode.
        if (original.getMode() != null && original.getMode().equals(decode(-24086, -20000)) && req.badge == null) {
            // the notification is completed later by the callback
            Session2.createNotification(Identifier.forNotification(req.subscription), new NotificationCallback(this, logger, req, original),
                    storeLogger).execute(monitor.getExecutor());
            return null;
        }

        logger.info(decode(-24111, -20854) + req.target + decode(-24072, 23159));

        try {
            // A second PayloadFields built from the same map. The content and the badge are then
            // set on it explicitly.
            PayloadFields apnsPayload = new PayloadFields(payload);

            apnsPayload.setContent(original.getContent());

            // A positive request badge is used as given. Zero or a negative value sets null, for
            // example badge 3 gives 3 and badge 0 gives null. Without a request badge, the
            // payload's own badge is kept.
            if (req.badge != null) {
                apnsPayload.setBadge(req.badge > 0 ? req.badge : null);
            } else {
                apnsPayload.setBadge(original.getBadge());
            }

            // The JSON is stored in req.payload because send and the debug logs read it there;
            // send uses its length to record usage.
            String json = JsonSerializer.mapToJson(apnsPayload.toMap());
            req.payload = json;
            return new SimpleApnsPushNotification(req.deviceToken, req.topic, json);

        } catch (NumberFormatException e) {
            logger.debug(decode(-24109, 25869), e);
            throw new NotificationException(decode(-24120, -29422) + e.getMessage(), e);

        } catch (RuntimeException e) {
            logger.error(decode(-24174, 4879) + e.getMessage(), e);
            throw new NotificationException(decode(-24171, 17088) + e.getMessage(), e);

        } catch (Error e) {
            logger.error(decode(-24116, -27714) + e.getMessage(), e);
            throw new NotificationException(decode(-24113, -19386) + e.getMessage(), e);
        }
    }

    @Override
    protected void send(Operation req, Object notification) throws SendException {
        Logger logger = getLogger(req);

        // In redirect mode nothing is sent. The operation is completed on its own queue and then
        // on redirectQueue.
        if (redirectQueue != null) {
            req.queue.complete(req);
            redirectQueue.complete(req);
            return;
        }

        Endpoint ep = endpointsByKey.get(req.topic);
        // A NONE endpoint only logs the payload and completes the operation, without contacting
        // APNS.
        switch (ep.mode) {
        case NONE:
            logger.debug(decode(-24090, -26881) + req.device + decode(-24102, 20070) +
        req.target + decode(-24104, 24680) + req.payload);

            req.queue.complete(req);
            return;

        default:
            break;
        }

        // The check avoids building the long debug string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(decode(-24110, 31155) + req.device + decode(-24099, -28050) +
        req.target + decode(-24076, 27568) + req.subscription + decode(-24101, 10442) +
        req.payload);
        }

        // A topic without a client, such as one with a key file but no certificate mode, ends here
        // with SendException.
        ApnsClient client = clientsByKey.get(req.topic);
        if (client == null) {
            throw new SendException(decode(-24161, 6191) + req.topic);
        }

        try {
            // The send is asynchronous: ResponseListener receives the outcome later and calls back
            // into this adapter. Only failures while submitting are caught below.
            client.sendNotification((ApnsPushNotification)notification).addListener(
                new ResponseListener(this, req));

            // The recorded amount is the change from the previous payload length, counted as
            // String length. For example, a 120-character payload with a previousLength of 100
            // records 20.
            long usedBytes = req.payload.length();
            monitor.recordLength(req.subscription, usedBytes - req.previousLength);

        } catch (RuntimeException e) {
            throw new SendException(decode(-24167, 1322) + req.device +
            decode(-24176, -23679) + e.getMessage(), e);
        } catch (Error e) {
            throw new SendException(decode(-24096, -26838) + req.device +
            decode(-24087, 6383) + e.getMessage(), e);
        }
    }

    /**
     * Static entry point that forwards to the private handleResponse. The raw future is passed to
     * the generic parameter as is.
     */
    public static void onResponse(final ApnsAdapter adapter, final Operation req, PushNotificationFuture future) {
        adapter.handleResponse(req, future);
    }

    /*
     * Notifies the request listener of the outcome. On some rejection reasons the stored
     * device data is removed.
     */
    private void handleResponse(Operation r, final PushNotificationFuture<ApnsPushNotification,PushNotificationResponse<ApnsPushNotification>> future) {
        // true once the request listener has been notified
        boolean sent = false;
        // The sent flag ensures the queue is notified only once, even if a later step throws.
        Logger logger = getLogger(r);
        try {
            // isSuccess() is checked before get(), so get() does not block on the accepted path.
            // The operation counts as accepted only when the future succeeded and APNS accepted
            // the notification.
            boolean accepted = future.isSuccess() && future.get().isAccepted();

            if (accepted) {
                r.queue.complete(r);
                sent = true;
                if (logger.isInfoEnabled()) {
                    logger.info(decode(-24105, -702) + r.device + decode(-24099, -28050) + r.target + decode(-24122, -20368));
                }
            } else {
                // The queue is failed before the rejection reason is read. If the future itself
                // failed, get() below throws ExecutionException, and the sent flag stops the catch
                // from failing the operation a second time.
                r.queue.fail(r, null);
                sent = true;

                String reason = future.get().getRejectionReason();
                if (reason != null) {
                    logger.warn(decode(-24089, 31332) + r.device + decode(-24099, -28050) + r.target + decode(-24127, 1383) + reason);
                    // Four decoded rejection reasons schedule removal of the stored subscription
                    // data on the monitor's executor. The return skips the generic warning below.
                    if (reason.equals(decode(-24074, -27754)) || reason.equals(decode(-24114, -22457)) ||
                            reason.equals(decode(-24068, 13912)) || reason.equals(decode(-24125, -23499))) {

                        Session2.createDeletion(Identifier.forDeletion(r.subscription), storeLogger).schedule(monitor.getExecutor(), null);
                        logger.info(decode(-24115, 16645) + r.subscription);
                    }
                    return;
                }
                // Reached only when APNS rejected the notification without giving a reason.
                logger.warn(decode(-24082, 19747) + r.device + decode(-24099, -28050) + r.target + decode(-24165, -31764));
            }
        } catch (ExecutionException e) {
            logger.debug(decode(-24173, -14483) + r.device + decode(-24099, -28050) + r.target + decode(-24065, -30783), e);
            // Fails the operation only if neither the accepted nor the rejected branch has already
            // reported it.
            if (! sent) {
                r.queue.fail(r, e);
            }
        } catch (InterruptedException e) {
            logger.debug(decode(-24175, -18011) + r.device + decode(-24099, -28050) + r.target + decode(-24065, -30783), e);
            if (! sent) {
                r.queue.fail(r, e);
            }
        } catch (RuntimeException e) {
            logger.error(decode(-24073, 1282) + r.device + decode(-24099, -28050) + r.target +
            decode(-24100, -21775) + e.getMessage(), e);
            if (! sent) {
                r.queue.fail(r, e);
            }
        } catch (Error e) {
            logger.error(decode(-24123, 8535) + r.device + decode(-24099, -28050) + r.target +
            decode(-24075, -22142) + e.getMessage(), e);
            if (! sent) {
                r.queue.fail(r, e);
            }
        }
    }

    /**
     * Maps an id to a table index and returns the cached string for it, computing it on the first
     * call.
     */
    private static String decode(int id, int key)
    {
        // The index is the low 16 bits of id XOR 0xffffa1d2. For example, -24108 is 0xffffa1d4,
        // which gives index 6, and -24110 gives index 0.
        int index = (id ^ 0xffffa1d2) & 0xffff;
        // The key argument only matters on the first call for an index. Later calls return the
        // cached string whatever key they pass.
        if (decryptedStrings[index] == null)
        {
            char[] chars = encryptedStrings[index].toCharArray();
            int seed;
            // The seed is chosen by the low byte of the stored string's first character. Values
            // 255 and up fall to the default case.
            switch (chars[0] & 0xff)
            {
            case 0: seed = 225; break;
            case 1: seed = 149; break;
            case 2: seed = 33; break;
            case 3: seed = 153; break;
            case 4: seed = 172; break;
            case 5: seed = 97; break;
            case 6: seed = 90; break;
            case 7: seed = 7; break;
            case 8: seed = 186; break;
            case 9: seed = 179; break;
            case 10: seed = 144; break;
            case 11: seed = 140; break;
            case 12: seed = 84; break;
            case 13: seed = 3; break;
            case 14: seed = 250; break;
            case 15: seed = 62; break;
            case 16: seed = 0; break;
            case 17: seed = 30; break;
            case 18: seed = 49; break;
            case 19: seed = 56; break;
            case 20: seed = 214; break;
            case 21: seed = 87; break;
            case 22: seed = 51; break;
            case 23: seed = 160; break;
            case 24: seed = 205; break;
            case 25: seed = 20; break;
            case 26: seed = 118; break;
            case 27: seed = 167; break;
            case 28: seed = 29; break;
            case 29: seed = 213; break;
            case 30: seed = 247; break;
            case 31: seed = 78; break;
            case 32: seed = 255; break;
            case 33: seed = 142; break;
            case 34: seed = 223; break;
            case 35: seed = 127; break;
            case 36: seed = 229; break;
            case 37: seed = 174; break;
            case 38: seed = 10; break;
            case 39: seed = 63; break;
            case 40: seed = 141; break;
            case 41: seed = 211; break;
            case 42: seed = 4; break;
            case 43: seed = 111; break;
            case 44: seed = 253; break;
            case 45: seed = 58; break;
            case 46: seed = 187; break;
            case 47: seed = 150; break;
            case 48: seed = 181; break;
            case 49: seed = 44; break;
            case 50: seed = 129; break;
            case 51: seed = 83; break;
            case 52: seed = 158; break;
            case 53: seed = 108; break;
            case 54: seed = 203; break;
            case 55: seed = 216; break;
            case 56: seed = 105; break;
            case 57: seed = 107; break;
            case 58: seed = 207; break;
            case 59: seed = 64; break;
            case 60: seed = 197; break;
            case 61: seed = 222; break;
            case 62: seed = 184; break;
            case 63: seed = 9; break;
            case 64: seed = 21; break;
            case 65: seed = 23; break;
            case 66: seed = 189; break;
            case 67: seed = 120; break;
            case 68: seed = 25; break;
            case 69: seed = 162; break;
            case 70: seed = 59; break;
            case 71: seed = 98; break;
            case 72: seed = 177; break;
            case 73: seed = 136; break;
            case 74: seed = 18; break;
            case 75: seed = 190; break;
            case 76: seed = 236; break;
            case 77: seed = 104; break;
            case 78: seed = 117; break;
            case 79: seed = 65; break;
            case 80: seed = 28; break;
            case 81: seed = 82; break;
            case 82: seed = 134; break;
            case 83: seed = 145; break;
            case 84: seed = 109; break;
            case 85: seed = 218; break;
            case 86: seed = 200; break;
            case 87: seed = 243; break;
            case 88: seed = 165; break;
            case 89: seed = 45; break;
            case 90: seed = 195; break;
            case 91: seed = 176; break;
            case 92: seed = 137; break;
            case 93: seed = 72; break;
            case 94: seed = 188; break;
            case 95: seed = 215; break;
            case 96: seed = 54; break;
            case 97: seed = 241; break;
            case 98: seed = 94; break;
            case 99: seed = 2; break;
            case 100: seed = 1; break;
            case 101: seed = 112; break;
            case 102: seed = 128; break;
            case 103: seed = 36; break;
            case 104: seed = 138; break;
            case 105: seed = 135; break;
            case 106: seed = 95; break;
            case 107: seed = 101; break;
            case 108: seed = 212; break;
            case 109: seed = 17; break;
            case 110: seed = 86; break;
            case 111: seed = 208; break;
            case 112: seed = 151; break;
            case 113: seed = 155; break;
            case 114: seed = 232; break;
            case 115: seed = 39; break;
            case 116: seed = 124; break;
            case 117: seed = 15; break;
            case 118: seed = 126; break;
            case 119: seed = 99; break;
            case 120: seed = 148; break;
            case 121: seed = 220; break;
            case 122: seed = 24; break;
            case 123: seed = 50; break;
            case 124: seed = 130; break;
            case 125: seed = 103; break;
            case 126: seed = 238; break;
            case 127: seed = 8; break;
            case 128: seed = 61; break;
            case 129: seed = 224; break;
            case 130: seed = 73; break;
            case 131: seed = 133; break;
            case 132: seed = 67; break;
            case 133: seed = 43; break;
            case 134: seed = 231; break;
            case 135: seed = 68; break;
            case 136: seed = 123; break;
            case 137: seed = 157; break;
            case 138: seed = 194; break;
            case 139: seed = 75; break;
            case 140: seed = 6; break;
            case 141: seed = 14; break;
            case 142: seed = 210; break;
            case 143: seed = 206; break;
            case 144: seed = 34; break;
            case 145: seed = 69; break;
            case 146: seed = 173; break;
            case 147: seed = 245; break;
            case 148: seed = 35; break;
            case 149: seed = 237; break;
            case 150: seed = 180; break;
            case 151: seed = 169; break;
            case 152: seed = 60; break;
            case 153: seed = 143; break;
            case 154: seed = 32; break;
            case 155: seed = 125; break;
            case 156: seed = 113; break;
            case 157: seed = 242; break;
            case 158: seed = 80; break;
            case 159: seed = 235; break;
            case 160: seed = 198; break;
            case 161: seed = 251; break;
            case 162: seed = 12; break;
            case 163: seed = 116; break;
            case 164: seed = 47; break;
            case 165: seed = 185; break;
            case 166: seed = 42; break;
            case 167: seed = 41; break;
            case 168: seed = 147; break;
            case 169: seed = 159; break;
            case 170: seed = 102; break;
            case 171: seed = 77; break;
            case 172: seed = 46; break;
            case 173: seed = 244; break;
            case 174: seed = 252; break;
            case 175: seed = 92; break;
            case 176: seed = 13; break;
            case 177: seed = 156; break;
            case 178: seed = 199; break;
            case 179: seed = 89; break;
            case 180: seed = 132; break;
            case 181: seed = 183; break;
            case 182: seed = 240; break;
            case 183: seed = 22; break;
            case 184: seed = 48; break;
            case 185: seed = 55; break;
            case 186: seed = 70; break;
            case 187: seed = 93; break;
            case 188: seed = 182; break;
            case 189: seed = 202; break;
            case 190: seed = 119; break;
            case 191: seed = 11; break;
            case 192: seed = 246; break;
            case 193: seed = 91; break;
            case 194: seed = 38; break;
            case 195: seed = 85; break;
            case 196: seed = 171; break;
            case 197: seed = 16; break;
            case 198: seed = 170; break;
            case 199: seed = 192; break;
            case 200: seed = 106; break;
            case 201: seed = 217; break;
            case 202: seed = 164; break;
            case 203: seed = 152; break;
            case 204: seed = 196; break;
            case 205: seed = 31; break;
            case 206: seed = 163; break;
            case 207: seed = 239; break;
            case 208: seed = 131; break;
            case 209: seed = 191; break;
            case 210: seed = 40; break;
            case 211: seed = 234; break;
            case 212: seed = 100; break;
            case 213: seed = 233; break;
            case 214: seed = 81; break;
            case 215: seed = 221; break;
            case 216: seed = 19; break;
            case 217: seed = 110; break;
            case 218: seed = 139; break;
            case 219: seed = 193; break;
            case 220: seed = 161; break;
            case 221: seed = 122; break;
            case 222: seed = 37; break;
            case 223: seed = 166; break;
            case 224: seed = 228; break;
            case 225: seed = 71; break;
            case 226: seed = 115; break;
            case 227: seed = 248; break;
            case 228: seed = 230; break;
            case 229: seed = 121; break;
            case 230: seed = 168; break;
            case 231: seed = 27; break;
            case 232: seed = 178; break;
            case 233: seed = 53; break;
            case 234: seed = 74; break;
            case 235: seed = 209; break;
            case 236: seed = 154; break;
            case 237: seed = 227; break;
            case 238: seed = 254; break;
            case 239: seed = 249; break;
            case 240: seed = 52; break;
            case 241: seed = 219; break;
            case 242: seed = 76; break;
            case 243: seed = 26; break;
            case 244: seed = 114; break;
            case 245: seed = 5; break;
            case 246: seed = 96; break;
            case 247: seed = 88; break;
            case 248: seed = 204; break;
            case 249: seed = 66; break;
            case 250: seed = 57; break;
            case 251: seed = 175; break;
            case 252: seed = 79; break;
            case 253: seed = 201; break;
            case 254: seed = 146; break;
            default: seed = 226; break;
            }

            // Two running keys are derived: one from the low byte of key and one from the next
            // byte, each minus the seed and wrapped into 0 to 255. For example, key 8488 is
            // 0x2128; with a seed of 50, the low byte 40 gives 246 and the high byte 33 gives 239.
            int evenKey = (key & 0xff) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((key & 0xffff) >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }

            // Even and odd positions use separate running keys. After each character, its key is
            // rotated right by 3 within 8 bits and XORed with the character just produced, so each
            // result depends on every earlier character of the same parity.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            // The result is interned and cached, so later calls for the same index return this
            // same instance without recomputing it.
            decryptedStrings[index] = new String(chars).intern();
        }

        return decryptedStrings[index];
    }

}
