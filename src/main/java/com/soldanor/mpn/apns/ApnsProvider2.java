package com.soldanor.mpn.apns;

import com.soldanor.common.ConfigurationException;
import com.soldanor.common.NotificationException;
import com.soldanor.common.Identifier;
import com.soldanor.init.ConfigFormatException;
import com.soldanor.init.ConfigReader;
import com.soldanor.init.ConfigValueException;
import com.soldanor.init.Logger;
import com.soldanor.init.Registry;
import com.soldanor.init.ServerConfig;
import com.soldanor.mpn.CommandQueue;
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

public class ApnsProvider2 extends AbstractPushProvider {

    private static final Logger logger;

    private static final Logger configLogger;

    private static final Logger storeLogger;

    public static final long defaultPollInterval = 1000L;

    public static final int defaultPoolSize = 1;

    public static final long defaultTimeout = 30000L;

    private static final int defaultBufferSize = 4096;

    private static final String configFileName;

    private final Map<String, Registration> accounts;

    private final long timeout;

    private final int connectionsPerClient;

    private final long connectionTimeout;

    private final int bufferSize;

    private final Map<String, ApnsClient> clients;

    public ApnsProvider2(CommandQueue queue) throws ConfigurationException {
        super(queue);
        this.accounts = new HashMap<String, Registration>();
        try {
            File configFile = ServerConfig.getFile(decode(10148, -11743), null);
            if (configFile != null) {
                if (!configFile.exists() || !configFile.isFile()) {
                    throw new ConfigurationException(decode(10129, 11268));
                }
                ConfigReader configReader = new ConfigReader(configFile, new ConfigHandler(this), configLogger);
                int accountCount = configReader.getInt(decode(10141, 11283), 0);
                for (int i = 1; i <= accountCount; i++) {
                    String accountId = configReader.getString(decode(10143, 12737) + i + decode(10126, -10280));
                    Registration accountConfig = new Registration();
                    try {
                        accountConfig.protocolVersion = ProtocolVersion.valueOf(configReader.getString(decode(10214, -11760) + i + decode(10113, 31547)));
                    } catch (IllegalArgumentException ex) {
                        throw new ConfigurationException(decode(10222, 12437) + configReader.getName() + decode(10137, -23607) + i + decode(10123, -3091));
                    }
                    switch(accountConfig.protocolVersion) {
                        case SINGLE_P12_HTTP2:
                        case SINGLE_PEM_HTTP2:
                            File certificateFile = configReader.getFile(decode(10214, -11760) + i + decode(10172, -15261));
                            if (!certificateFile.exists() || !certificateFile.isFile()) {
                                throw new ConfigurationException(decode(10153, -30903) + configReader.getName() + decode(10175, 6119) + i + decode(10152, -6393));
                            }
                            String passwd = configReader.getString(decode(10214, -11760) + i + decode(10215, -28645));
                            accountConfig.certificateFile = certificateFile;
                            accountConfig.certificatePassword = passwd;
                            break;
                        default:
                            break;
                    }
                    if (accountId.startsWith(decode(10208, -8366))) {
                        File keyFile = configReader.getFile(decode(10214, -11760) + i + decode(10158, -3180));
                        if (!keyFile.exists() || !keyFile.isFile()) {
                            throw new ConfigurationException(decode(10153, -30903) + configReader.getName() + decode(10124, -25873) + i + decode(10112, -7381));
                        }
                        accountConfig.keyFile = keyFile;
                    }
                    accountConfig.fieldNames = readFieldNames(configReader, i);
                    this.accounts.put(accountId, accountConfig);
                }
                timeout = configReader.getLong(decode(10144, -9029), defaultPollInterval);
                if (this.timeout <= 0L) {
                    throw new ConfigurationException(decode(10153, -30903) + configReader.getName() + decode(10140, 26964));
                }
                connectionsPerClient = configReader.getInt(decode(10167, -27266), defaultPoolSize);
                connectionTimeout = configReader.getLong(decode(10157, 727), defaultTimeout);
                bufferSize = configReader.getInt(decode(10146, -19862), defaultBufferSize);
            } else {
                timeout = defaultPollInterval;
                connectionsPerClient = defaultPoolSize;
                connectionTimeout = defaultTimeout;
                bufferSize = defaultBufferSize;
            }
        } catch (IOException e) {
            throw new ConfigurationException(e.getMessage());
        } catch (ConfigFormatException e) {
            throw new ConfigurationException(e.getMessage());
        } catch (ConfigValueException e) {
            throw new ConfigurationException(e.getMessage());
        }
        this.clients = new ConcurrentHashMap<String, ApnsClient>();
        try {
            for (String accountId : accounts.keySet()) {
                Registration config = accounts.get(accountId);
                switch(config.protocolVersion) {
                    case SINGLE_P12_HTTP2:
                        logger.info(decode(10162, -10481) + accountId + decode(10166, -22584));
                        ApnsClient singleConnectionClient = new ApnsClientBuilder()
                                .setConnectionTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                                .setClientCredentials(config.certificateFile, config.certificatePassword)
                                .setApnsServer(decode(10120, -23205))
                                .build();
                        clients.put(accountId, singleConnectionClient);
                        logger.info(decode(10125, 27221) + accountId);
                        break;
                    case SINGLE_PEM_HTTP2:
                        logger.info(decode(10145, -3526) + accountId + decode(10166, -22584));
                        ApnsClient multiConnectionClient = new ApnsClientBuilder()
                                .setConcurrentConnections(connectionsPerClient)
                                .setConnectionTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                                .setClientCredentials(config.certificateFile, config.certificatePassword)
                                .setApnsServer(decode(10170, -662))
                                .build();
                        clients.put(accountId, multiConnectionClient);
                        logger.info(decode(10159, -4147) + accountId);
                        break;
                }
            }
        } catch (Exception e) {
            close();
            throw new ConfigurationException(decode(10160, 5282) + e.getMessage(), e);
        }
    }

    /**
     * Closes the APNS clients.
     */
    public void close() {
        for (ApnsClient client : clients.values()) {
            client.close();
        }
    }

    @Override
    public Logger getLogger(Operation mpnNotification) {
        return logger.getChild(mpnNotification.topic);
    }

    @Override
    public String getProtocolName() {
        return decode(10173, 24317);
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    @Override
    public long getBufferSize() {
        return bufferSize;
    }

    @Override
    public boolean isRegistered(String accountId) {
        return redirectQueue != null || accounts.containsKey(accountId);
    }

    @Override
    public String getCertificatePath(String accountId) {
        Registration account = accounts.get(accountId);
        return (account != null && account.keyFile != null) ? account.keyFile.toString() : null;
    }

    @Override
    protected List<String> getFieldNames(String accountId) {
        if (this.accounts.containsKey(accountId)) {
            return this.accounts.get(accountId).fieldNames;
        }
        return null;
    }

    @Override
    protected ApnsPushNotification sendNotification(Operation mpnNotification, Map<String, Object> map) throws NotificationException {
        Logger logger = this.getLogger(mpnNotification);
        PayloadFields notification = new PayloadFields(map);
        if (notification.getMode() == null || !notification.getMode().equals(decode(10164, 18608)) || mpnNotification.badge != null) {
            logger.info(decode(10136, -7912) + mpnNotification.target + decode(10163, 374));
            try {
                PayloadFields jsonMsg = new PayloadFields(map);
                jsonMsg.setContent(notification.getContent());
                if (mpnNotification.badge != null) {
                    Integer badge = null;
                    if (mpnNotification.badge > 0) {
                        badge = mpnNotification.badge;
                    }
                    jsonMsg.setBadge(badge);
                } else {
                    jsonMsg.setBadge(notification.getBadge());
                }
                String msg = JsonSerializer.mapToJson(jsonMsg.toMap());
                mpnNotification.payload = msg;
                return new SimpleApnsPushNotification(mpnNotification.deviceToken, mpnNotification.topic, msg);
            } catch (NumberFormatException ex) {
                logger.debug(decode(10122, 15578), ex);
                throw new NotificationException(decode(10142, -5690) + ex.getMessage(), ex);
            } catch (RuntimeException ex) {
                logger.error(decode(10217, -22432) + ex.getMessage(), ex);
                throw new NotificationException(decode(10154, 29680) + ex.getMessage(), ex);
            } catch (Error ex) {
                logger.error(decode(10171, 11604) + ex.getMessage(), ex);
                throw new NotificationException(decode(10151, 32440) + ex.getMessage(), ex);
            }
        } else {
            // The notification is completed asynchronously by the listener
            Session2.createNotification(Identifier.forNotification(mpnNotification.subscription), new NotificationCallback(this, logger, mpnNotification, notification), storeLogger).execute(monitor.getExecutor());
            return null;
        }
    }

    @Override
    protected void send(Operation mpnNotification, Object notification) throws SendException {
        Logger logger = this.getLogger(mpnNotification);
        if (redirectQueue != null) {
            mpnNotification.queue.complete(mpnNotification);
            redirectQueue.complete(mpnNotification);
            return;
        }
        Registration account = accounts.get(mpnNotification.topic);
        switch(account.protocolVersion) {
            case NONE:
                logger.debug(decode(10127, -28111) + mpnNotification.device + decode(10138, 12262) + mpnNotification.target + decode(10115, -29932) + mpnNotification.payload);
                mpnNotification.queue.complete(mpnNotification);
                return;
            default:
                break;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(decode(10211, 26863) + mpnNotification.device + decode(10128, -15671) + mpnNotification.target + decode(10155, -21923) + mpnNotification.subscription + decode(10210, -14479) + mpnNotification.payload);
        }
        ApnsClient client = clients.get(mpnNotification.topic);
        if (client == null) {
            throw new SendException(decode(10119, -10245) + mpnNotification.topic);
        }
        try {
            PushNotificationFuture<ApnsPushNotification, PushNotificationResponse<ApnsPushNotification>> future = client.sendNotification((ApnsPushNotification) notification);
            future.addListener(new ResponseListener(this, mpnNotification));
            monitor.recordLength(mpnNotification.subscription, mpnNotification.payload.length() - mpnNotification.previousLength);
        } catch (RuntimeException e) {
            throw new SendException(decode(10169, -782) + mpnNotification.device + decode(10209, -8313) + e.getMessage(), e);
        } catch (Error e) {
            throw new SendException(decode(10219, 32224) + mpnNotification.device + decode(10118, 4813) + e.getMessage(), e);
        }
    }

    private void handleResponse(Operation mpnNotification, PushNotificationFuture<ApnsPushNotification, PushNotificationResponse<ApnsPushNotification>> future) {
        Logger logger = this.getLogger(mpnNotification);
        boolean notified = false;
        try {
            if (future.isSuccess() && future.get().isAccepted()) {
                mpnNotification.queue.complete(mpnNotification);
                notified = true;
                if (logger.isInfoEnabled()) {
                    logger.info(decode(10114, -17536) + mpnNotification.device + decode(10128, -15671) + mpnNotification.target + decode(10131, -6321));
                }
                return;
            }
            mpnNotification.queue.fail(mpnNotification, null);
            notified = true;
            String rejectionReason = future.get().getRejectionReason();
            if (rejectionReason != null) {
                logger.warn(decode(10156, -28350) + mpnNotification.device + decode(10128, -15671) + mpnNotification.target + decode(10150, -9186) + rejectionReason);
                boolean isInvalidToken = rejectionReason.equals(decode(10121, 25029)) || rejectionReason.equals(decode(10221, -18817)) || rejectionReason.equals(decode(10147, 28577)) || rejectionReason.equals(decode(10218, -10700));
                if (isInvalidToken) {
                    Session2.createDeletion(Identifier.forDeletion(mpnNotification.subscription), storeLogger).schedule(monitor.getExecutor(), null);
                    logger.info(decode(10133, -23582) + mpnNotification.subscription);
                }
            } else {
                logger.warn(decode(10149, -3267) + mpnNotification.device + decode(10128, -15671) + mpnNotification.target + decode(10132, 25984));
            }
        } catch (ExecutionException e) {
            logger.debug(decode(10220, -29966) + mpnNotification.device + decode(10128, -15671) + mpnNotification.target + decode(10134, 13083), e);
            if (!notified) {
                mpnNotification.queue.fail(mpnNotification, e);
            }
        } catch (InterruptedException e) {
            logger.debug(decode(10161, 14351) + mpnNotification.device + decode(10128, -15671) + mpnNotification.target + decode(10134, 13083), e);
            if (!notified) {
                mpnNotification.queue.fail(mpnNotification, e);
            }
        } catch (RuntimeException e) {
            logger.error(decode(10130, 25774) + mpnNotification.device + decode(10128, -15671) + mpnNotification.target + decode(10139, 4608) + e.getMessage(), e);
            if (!notified) {
                mpnNotification.queue.fail(mpnNotification, e);
            }
        } catch (Error e) {
            logger.error(decode(10116, -9670) + mpnNotification.device + decode(10128, -15671) + mpnNotification.target + decode(10174, -9830) + e.getMessage(), e);
            if (!notified) {
                mpnNotification.queue.fail(mpnNotification, e);
            }
        }
    }

    static void handleResponseFor(ApnsProvider2 provider, Operation mpnNotification, PushNotificationFuture future) {
        provider.handleResponse(mpnNotification, future);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    static {
        // Builds the table of encoded strings read by decode
        String[] encoded = new String[78];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\u000b';
        int pos = -1;
        nextPart:
        while (true) {
            int key = 108;
            pos++;
            String part = data.substring(pos, pos + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 34;
                            break;
                        case 1:
                            mask = 87;
                            break;
                        case 2:
                            mask = 50;
                            break;
                        case 3:
                            mask = 97;
                            break;
                        case 4:
                            mask = 29;
                            break;
                        case 5:
                            mask = 12;
                            break;
                        default:
                            mask = 46;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                } while (index < chars.length);
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        encoded[count++] = value;
                        if ((pos += partLength) < dataLength) {
                            partLength = data.charAt(pos);
                            break;
                        }
                        decodedStrings = encoded;
                        internedStrings = new String[78];
                        configFileName = decode(10165, -14020);
                        logger = Logger.getLogger(decode(10168, 2267));
                        configLogger = Logger.getLogger(decode(10223, -16207));
                        storeLogger = Logger.getLogger(decode(10117, -1598));
                        Registry.register(decode(10135, 15316));
                        Registry.register(decode(10216, -16719));
                        break nextPart;
                    default:
                        encoded[count++] = value;
                        if ((pos += partLength) < dataLength) {
                            partLength = data.charAt(pos);
                            continue nextPart;
                        }
                        data = "";
                        dataLength = "".length();
                        partLength = '\u0012';
                        pos = -1;
                        break;
                }
                key = 20;
                pos++;
                part = data.substring(pos, pos + partLength);
                stage = 0;
            }
        }
    }

    // Decodes and caches the entry of the string table selected by idx
    private static String decode(int idx, int key) {
        int result = (idx ^ 0x27ab) & 0xffff;
        if (internedStrings[result] == null) {
            char[] charArray = decodedStrings[result].toCharArray();
            int intKey;
            switch(charArray[0] & 0xff) {
                case 0:
                    intKey = 251;
                    break;
                case 1:
                    intKey = 171;
                    break;
                case 2:
                    intKey = 196;
                    break;
                case 3:
                    intKey = 115;
                    break;
                case 4:
                    intKey = 253;
                    break;
                case 5:
                    intKey = 59;
                    break;
                case 6:
                    intKey = 41;
                    break;
                case 7:
                    intKey = 226;
                    break;
                case 8:
                    intKey = 46;
                    break;
                case 9:
                    intKey = 209;
                    break;
                case 10:
                    intKey = 153;
                    break;
                case 11:
                    intKey = 103;
                    break;
                case 12:
                    intKey = 204;
                    break;
                case 13:
                    intKey = 152;
                    break;
                case 14:
                    intKey = 80;
                    break;
                case 15:
                    intKey = 124;
                    break;
                case 16:
                    intKey = 208;
                    break;
                case 17:
                    intKey = 15;
                    break;
                case 18:
                    intKey = 222;
                    break;
                case 19:
                    intKey = 237;
                    break;
                case 20:
                    intKey = 212;
                    break;
                case 21:
                    intKey = 181;
                    break;
                case 22:
                    intKey = 130;
                    break;
                case 23:
                    intKey = 93;
                    break;
                case 24:
                    intKey = 156;
                    break;
                case 25:
                    intKey = 191;
                    break;
                case 26:
                    intKey = 2;
                    break;
                case 27:
                    intKey = 139;
                    break;
                case 28:
                    intKey = 128;
                    break;
                case 29:
                    intKey = 174;
                    break;
                case 30:
                    intKey = 23;
                    break;
                case 31:
                    intKey = 91;
                    break;
                case 32:
                    intKey = 205;
                    break;
                case 33:
                    intKey = 134;
                    break;
                case 34:
                    intKey = 55;
                    break;
                case 35:
                    intKey = 68;
                    break;
                case 36:
                    intKey = 195;
                    break;
                case 37:
                    intKey = 22;
                    break;
                case 38:
                    intKey = 29;
                    break;
                case 39:
                    intKey = 21;
                    break;
                case 40:
                    intKey = 125;
                    break;
                case 41:
                    intKey = 254;
                    break;
                case 42:
                    intKey = 1;
                    break;
                case 43:
                    intKey = 114;
                    break;
                case 44:
                    intKey = 137;
                    break;
                case 45:
                    intKey = 216;
                    break;
                case 46:
                    intKey = 223;
                    break;
                case 47:
                    intKey = 18;
                    break;
                case 48:
                    intKey = 6;
                    break;
                case 49:
                    intKey = 54;
                    break;
                case 50:
                    intKey = 201;
                    break;
                case 51:
                    intKey = 199;
                    break;
                case 52:
                    intKey = 98;
                    break;
                case 53:
                    intKey = 163;
                    break;
                case 54:
                    intKey = 86;
                    break;
                case 55:
                    intKey = 247;
                    break;
                case 56:
                    intKey = 8;
                    break;
                case 57:
                    intKey = 225;
                    break;
                case 58:
                    intKey = 179;
                    break;
                case 59:
                    intKey = 48;
                    break;
                case 60:
                    intKey = 96;
                    break;
                case 61:
                    intKey = 176;
                    break;
                case 62:
                    intKey = 57;
                    break;
                case 63:
                    intKey = 167;
                    break;
                case 64:
                    intKey = 108;
                    break;
                case 65:
                    intKey = 122;
                    break;
                case 66:
                    intKey = 25;
                    break;
                case 67:
                    intKey = 129;
                    break;
                case 68:
                    intKey = 147;
                    break;
                case 69:
                    intKey = 239;
                    break;
                case 70:
                    intKey = 7;
                    break;
                case 71:
                    intKey = 24;
                    break;
                case 72:
                    intKey = 194;
                    break;
                case 73:
                    intKey = 166;
                    break;
                case 74:
                    intKey = 228;
                    break;
                case 75:
                    intKey = 221;
                    break;
                case 76:
                    intKey = 49;
                    break;
                case 77:
                    intKey = 232;
                    break;
                case 78:
                    intKey = 170;
                    break;
                case 79:
                    intKey = 94;
                    break;
                case 80:
                    intKey = 36;
                    break;
                case 81:
                    intKey = 119;
                    break;
                case 82:
                    intKey = 238;
                    break;
                case 83:
                    intKey = 202;
                    break;
                case 84:
                    intKey = 138;
                    break;
                case 85:
                    intKey = 245;
                    break;
                case 86:
                    intKey = 38;
                    break;
                case 87:
                    intKey = 236;
                    break;
                case 88:
                    intKey = 143;
                    break;
                case 89:
                    intKey = 244;
                    break;
                case 90:
                    intKey = 84;
                    break;
                case 91:
                    intKey = 235;
                    break;
                case 92:
                    intKey = 207;
                    break;
                case 93:
                    intKey = 83;
                    break;
                case 94:
                    intKey = 233;
                    break;
                case 95:
                    intKey = 71;
                    break;
                case 96:
                    intKey = 110;
                    break;
                case 97:
                    intKey = 52;
                    break;
                case 98:
                    intKey = 252;
                    break;
                case 99:
                    intKey = 64;
                    break;
                case 100:
                    intKey = 178;
                    break;
                case 101:
                    intKey = 85;
                    break;
                case 102:
                    intKey = 210;
                    break;
                case 103:
                    intKey = 193;
                    break;
                case 104:
                    intKey = 50;
                    break;
                case 105:
                    intKey = 183;
                    break;
                case 106:
                    intKey = 51;
                    break;
                case 107:
                    intKey = 211;
                    break;
                case 108:
                    intKey = 107;
                    break;
                case 109:
                    intKey = 81;
                    break;
                case 110:
                    intKey = 145;
                    break;
                case 111:
                    intKey = 100;
                    break;
                case 112:
                    intKey = 30;
                    break;
                case 113:
                    intKey = 255;
                    break;
                case 114:
                    intKey = 190;
                    break;
                case 115:
                    intKey = 10;
                    break;
                case 116:
                    intKey = 58;
                    break;
                case 117:
                    intKey = 0;
                    break;
                case 118:
                    intKey = 189;
                    break;
                case 119:
                    intKey = 149;
                    break;
                case 120:
                    intKey = 40;
                    break;
                case 121:
                    intKey = 151;
                    break;
                case 122:
                    intKey = 234;
                    break;
                case 123:
                    intKey = 140;
                    break;
                case 124:
                    intKey = 117;
                    break;
                case 125:
                    intKey = 240;
                    break;
                case 126:
                    intKey = 20;
                    break;
                case 127:
                    intKey = 154;
                    break;
                case 128:
                    intKey = 155;
                    break;
                case 129:
                    intKey = 241;
                    break;
                case 130:
                    intKey = 133;
                    break;
                case 131:
                    intKey = 249;
                    break;
                case 132:
                    intKey = 89;
                    break;
                case 133:
                    intKey = 17;
                    break;
                case 134:
                    intKey = 198;
                    break;
                case 135:
                    intKey = 75;
                    break;
                case 136:
                    intKey = 37;
                    break;
                case 137:
                    intKey = 230;
                    break;
                case 138:
                    intKey = 102;
                    break;
                case 139:
                    intKey = 215;
                    break;
                case 140:
                    intKey = 74;
                    break;
                case 141:
                    intKey = 158;
                    break;
                case 142:
                    intKey = 87;
                    break;
                case 143:
                    intKey = 180;
                    break;
                case 144:
                    intKey = 132;
                    break;
                case 145:
                    intKey = 78;
                    break;
                case 146:
                    intKey = 162;
                    break;
                case 147:
                    intKey = 11;
                    break;
                case 148:
                    intKey = 60;
                    break;
                case 149:
                    intKey = 168;
                    break;
                case 150:
                    intKey = 219;
                    break;
                case 151:
                    intKey = 123;
                    break;
                case 152:
                    intKey = 242;
                    break;
                case 153:
                    intKey = 206;
                    break;
                case 154:
                    intKey = 246;
                    break;
                case 155:
                    intKey = 106;
                    break;
                case 156:
                    intKey = 105;
                    break;
                case 157:
                    intKey = 31;
                    break;
                case 158:
                    intKey = 118;
                    break;
                case 159:
                    intKey = 76;
                    break;
                case 160:
                    intKey = 214;
                    break;
                case 161:
                    intKey = 141;
                    break;
                case 162:
                    intKey = 61;
                    break;
                case 163:
                    intKey = 95;
                    break;
                case 164:
                    intKey = 27;
                    break;
                case 165:
                    intKey = 70;
                    break;
                case 166:
                    intKey = 112;
                    break;
                case 167:
                    intKey = 66;
                    break;
                case 168:
                    intKey = 73;
                    break;
                case 169:
                    intKey = 92;
                    break;
                case 170:
                    intKey = 186;
                    break;
                case 171:
                    intKey = 188;
                    break;
                case 172:
                    intKey = 160;
                    break;
                case 173:
                    intKey = 227;
                    break;
                case 174:
                    intKey = 42;
                    break;
                case 175:
                    intKey = 142;
                    break;
                case 176:
                    intKey = 53;
                    break;
                case 177:
                    intKey = 47;
                    break;
                case 178:
                    intKey = 3;
                    break;
                case 179:
                    intKey = 33;
                    break;
                case 180:
                    intKey = 169;
                    break;
                case 181:
                    intKey = 65;
                    break;
                case 182:
                    intKey = 136;
                    break;
                case 183:
                    intKey = 224;
                    break;
                case 184:
                    intKey = 9;
                    break;
                case 185:
                    intKey = 72;
                    break;
                case 186:
                    intKey = 69;
                    break;
                case 187:
                    intKey = 43;
                    break;
                case 188:
                    intKey = 77;
                    break;
                case 189:
                    intKey = 104;
                    break;
                case 190:
                    intKey = 63;
                    break;
                case 191:
                    intKey = 12;
                    break;
                case 192:
                    intKey = 111;
                    break;
                case 193:
                    intKey = 79;
                    break;
                case 194:
                    intKey = 35;
                    break;
                case 195:
                    intKey = 90;
                    break;
                case 196:
                    intKey = 4;
                    break;
                case 197:
                    intKey = 182;
                    break;
                case 198:
                    intKey = 26;
                    break;
                case 199:
                    intKey = 203;
                    break;
                case 200:
                    intKey = 67;
                    break;
                case 201:
                    intKey = 44;
                    break;
                case 202:
                    intKey = 121;
                    break;
                case 203:
                    intKey = 34;
                    break;
                case 204:
                    intKey = 62;
                    break;
                case 205:
                    intKey = 175;
                    break;
                case 206:
                    intKey = 56;
                    break;
                case 207:
                    intKey = 157;
                    break;
                case 208:
                    intKey = 5;
                    break;
                case 209:
                    intKey = 99;
                    break;
                case 210:
                    intKey = 177;
                    break;
                case 211:
                    intKey = 184;
                    break;
                case 212:
                    intKey = 97;
                    break;
                case 213:
                    intKey = 28;
                    break;
                case 214:
                    intKey = 213;
                    break;
                case 215:
                    intKey = 146;
                    break;
                case 216:
                    intKey = 101;
                    break;
                case 217:
                    intKey = 231;
                    break;
                case 218:
                    intKey = 148;
                    break;
                case 219:
                    intKey = 220;
                    break;
                case 220:
                    intKey = 19;
                    break;
                case 221:
                    intKey = 32;
                    break;
                case 222:
                    intKey = 39;
                    break;
                case 223:
                    intKey = 144;
                    break;
                case 224:
                    intKey = 109;
                    break;
                case 225:
                    intKey = 150;
                    break;
                case 226:
                    intKey = 192;
                    break;
                case 227:
                    intKey = 16;
                    break;
                case 228:
                    intKey = 14;
                    break;
                case 229:
                    intKey = 250;
                    break;
                case 230:
                    intKey = 116;
                    break;
                case 231:
                    intKey = 173;
                    break;
                case 232:
                    intKey = 185;
                    break;
                case 233:
                    intKey = 200;
                    break;
                case 234:
                    intKey = 164;
                    break;
                case 235:
                    intKey = 13;
                    break;
                case 236:
                    intKey = 187;
                    break;
                case 237:
                    intKey = 131;
                    break;
                case 238:
                    intKey = 159;
                    break;
                case 239:
                    intKey = 126;
                    break;
                case 240:
                    intKey = 113;
                    break;
                case 241:
                    intKey = 248;
                    break;
                case 242:
                    intKey = 127;
                    break;
                case 243:
                    intKey = 172;
                    break;
                case 244:
                    intKey = 243;
                    break;
                case 245:
                    intKey = 45;
                    break;
                case 246:
                    intKey = 161;
                    break;
                case 247:
                    intKey = 217;
                    break;
                case 248:
                    intKey = 135;
                    break;
                case 249:
                    intKey = 120;
                    break;
                case 250:
                    intKey = 218;
                    break;
                case 251:
                    intKey = 197;
                    break;
                case 252:
                    intKey = 82;
                    break;
                case 253:
                    intKey = 229;
                    break;
                case 254:
                    intKey = 88;
                    break;
                default:
                    intKey = 165;
                    break;
            }
            int evenKey = (key & 0xff) - intKey;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((key & 0xffff) >>> 8) - intKey;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int off = 0; off < charArray.length; off++) {
                if (off % 2 == 0) {
                    charArray[off] = (char) (charArray[off] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ charArray[off]) & 0xff;
                } else {
                    charArray[off] = (char) (charArray[off] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ charArray[off]) & 0xff;
                }
            }
            internedStrings[result] = new String(charArray).intern();
        }
        return internedStrings[result];
    }

    private static final String[] decodedStrings;

    private static final String[] internedStrings;
}
