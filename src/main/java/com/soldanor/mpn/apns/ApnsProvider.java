package com.soldanor.mpn.apns;

import com.soldanor.common.ConfigurationException;
import com.soldanor.common.NotificationException;
import com.soldanor.common.Identifier;
import com.soldanor.init.Registry;
import com.soldanor.init.ConfigLocator;
import com.soldanor.init.ConfigFormatException;
import com.soldanor.init.ConfigValueException;
import com.soldanor.init.ConfigurationReader;
import com.soldanor.init.Logger;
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

public class ApnsProvider extends AbstractPushProvider {
    
    private static final String __fileclassver__;
    
    private static final Logger log;
    private static final Logger configLog;
    private static final Logger storeLogger;

    public static final long DEFAULT_TIMEOUT_MS = 1000;
    public static final int DEFAULT_CONCURRENT_CONNECTIONS = 1;
    public static final long DEFAULT_CONNECT_TIMEOUT_MS = 30000;
    private static final int DEFAULT_MAX_PAYLOAD_SIZE = 4096;
    
    private final Map<String, Registration> registrations;
    private final long timeoutMs;
    private final int concurrentConnections;
    private final long connectTimeoutMs;
    private final int maxPayloadSize;
    
    private final Map<String, ApnsClient> clients;

    // Encoded string table and the cache of its decoded entries
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;
    
    static {
        String[] table = new String[78];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0005';
        int offset = -1;
        chunks: while (true) {
            int key = 98;
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int mode = -1;
            while (true) {
                int currentMode = mode;
                int modeCopy = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int position = 0;
                int limit = charCount;
                char[] buffer = chars;
                int currentKey = key;
                int state;
                if (charCount <= 1) {
                    state = 0;
                } else {
                    state = 1;
                }
                while (true) {
                    if (state != 0) {
                        int limitCopy = limit;
                        char[] bufferCopy = buffer;
                        int keyCopy = currentKey;
                        limit = limitCopy;
                        if (limitCopy <= position) {
                            String decoded = new String(buffer).intern();
                            int limitAtEnd = limit;
                            switch (currentMode) {
                                case 0:
                                    table[count++] = decoded;
                                    if ((offset += chunkLength) < dataLength) {
                                        chunkLength = data.charAt(offset);
                                        break;
                                    }
                                    encodedStrings = table;
                                    decodedStrings = new String[78];
                                    __fileclassver__ = decode(-168, -29977);
                                    log = Logger.getLogger(decode(-176, -15507));
                                    configLog = Logger.getLogger(decode(-248, -24399));
                                    storeLogger = Logger.getLogger(decode(-139, 12060));
                                    Registry.register(decode(-249, -18006));
                                    Registry.register(decode(-172, 27259));
                                    break chunks;
                                default:
                                    table[count++] = decoded;
                                    if ((offset += chunkLength) < dataLength) {
                                        chunkLength = data.charAt(offset);
                                        continue chunks;
                                    }
                                    data = "";
                                    dataLength = ""
                                            .length();
                                    chunkLength = '\u001c';
                                    offset = -1;
                                    break;
                            }
                            key = 31;
                            offset++;
                            chunk = data.substring(offset, offset + chunkLength);
                            mode = 0;
                            break;
                        }
                        state = 0;
                        continue;
                    }
                    int mixKey = currentKey;
                    char[] source = buffer;
                    int sourceIndex = position;
                    while (true) {
                        char[] target = source;
                        int targetIndex = sourceIndex;
                        int keyInUse = mixKey;
                        char original = source[sourceIndex];
                        int mask;
                        switch (position % 7) {
                            case 0: mask = 55; break;
                            case 1: mask = 46; break;
                            case 2: mask = 94; break;
                            case 3: mask = 100; break;
                            case 4: mask = 121; break;
                            case 5: mask = 112; break;
                            default: mask = 51; break;
                        }
                        target[targetIndex] = (char) (original ^ (keyInUse ^ mask));
                        position++;
                        if (currentKey != 0) {
                            state = 1;
                            break;
                        }
                        mixKey = currentKey;
                        source = buffer;
                        sourceIndex = currentKey;
                    }
                }
            }
        }
    }
    
    public ApnsProvider(CommandQueue queue) throws ConfigurationException
    {
        super(queue);
        
        registrations = new HashMap<>();

        try { // ex IOException, ConfigFormatException, ConfigValueException
            File configurationFile = ConfigLocator.find(decode(-171, -15236), null);

            if (configurationFile == null)
            {
                timeoutMs = DEFAULT_TIMEOUT_MS;
                concurrentConnections = DEFAULT_CONCURRENT_CONNECTIONS;
                
                connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS;
                maxPayloadSize = DEFAULT_MAX_PAYLOAD_SIZE;

            }
            else
            {
                if (!configurationFile.exists() || !configurationFile.isFile())
                {
                    throw new ConfigurationException(decode(-146, 12492));
                }

                ConfigurationReader configurationReader = new ConfigurationReader(configurationFile, new ConfigHandler(this), configLog );

                int numRegistrations = configurationReader.getInt( decode(-129, -30630), 0);

                for (int i = 1; i <= numRegistrations; i++)
                {
                    String appId = configurationReader.getString( decode(-131, 14980) + i
                                                        + decode(-255, 26473) );
                    Registration registration = new Registration() ;

                    ProtocolVersion authMode;
                    
                    try { // ex IllegalArgumentException
                        authMode = ProtocolVersion.valueOf( configurationReader.getString(decode(-151, 28360) + i + decode(-186, 13747) ));
                    }
                    catch ( IllegalArgumentException e)
                    {
                        throw new ConfigurationException(decode(-167, 21403) + configurationReader.getFileName()
                                + decode(-169, -2693)
                                + i
                                + decode(-242, -9821));
                    }
                    registration.protocolVersion = authMode;

                    switch ( authMode)
                    {
                    case SINGLE_P12_HTTP2 :
                    case SINGLE_PEM_HTTP2 :
                        File certificateFile = configurationReader.getFile(decode(-151, 28360) + i + decode(-164, -25887) );
                        
                        if ( certificateFile.exists() && certificateFile.isFile() )
                        {
                            String password = configurationReader.getString(decode(-151, 28360) + i + decode(-187, 21412) );
                            
                            registration.certificateFile = certificateFile;
                            registration.certificatePassword = password;
                        }
                        else {
                            throw new ConfigurationException(decode(-182, 4860)
                                    + configurationReader.getFileName()
                                    + decode(-181, -20283) + i + decode(-254, -26258));
                        }
                        break;
                    case NONE :
                        break;
                    }

                    if (appId.startsWith( decode(-152, -2635)))
                    {
                        File keyFile = configurationReader.getFile(decode(-151, 28360) + i + decode(-147, -1337));
                        if ( keyFile.exists() && keyFile.isFile() )
                        {
                            registration.keyFile = keyFile;
                        }
                        else
                        {
                            throw new ConfigurationException(decode(-182, 4860)
                                    + configurationReader.getFileName()
                                    + decode(-160, -12785) + i + decode(-159, -7544));
                        }
                    }
                    registration.fieldNames = readFieldNames(configurationReader, i );
                    registrations.put( appId, registration );
                }

                timeoutMs = configurationReader.getLong( decode(-180, -2101), DEFAULT_TIMEOUT_MS);

                if ( timeoutMs <= 0)
                {
                    throw new ConfigurationException(decode(-182, 4860) + configurationReader.getFileName()
                            + decode(-149, -23916));
                }
                
                concurrentConnections = configurationReader.getInt( decode(-130, -23540), DEFAULT_CONCURRENT_CONNECTIONS);
                connectTimeoutMs = configurationReader.getLong( decode(-166, -5198), DEFAULT_CONNECT_TIMEOUT_MS);
                maxPayloadSize = configurationReader.getInt( decode(-192, -10837), DEFAULT_MAX_PAYLOAD_SIZE);
            }
        } //try ex ConfigFormatException, ConfigValueException, IOException
        catch ( IOException e) {
            throw new ConfigurationException(e.getMessage());
        }
        catch ( ConfigFormatException e) {
            throw new ConfigurationException(e.getMessage());
        }
        catch ( ConfigValueException e)
        {
            throw new ConfigurationException(e.getMessage());
        }

        // Now it's time to initialize the APNs client of each registration
        clients = new ConcurrentHashMap<>();
        try { // ex Exception
            for ( String appId : registrations.keySet() ) {
                Registration registration = registrations.get( appId);
                
                switch ( registration.protocolVersion ) {
                case SINGLE_P12_HTTP2 :
                    // APNs client from the key file, _without_ setting concurrent connections
                    log.info(decode(-136, -24724) + appId + decode(-161, 21541));
                    ApnsClient clientP12 = new ApnsClientBuilder()
                            .setConnectionTimeout( this.connectTimeoutMs , TimeUnit.MILLISECONDS)
                            .setClientCredentials( registration.certificateFile, registration.certificatePassword)
                            .setApnsServer( decode(-191, -26783))
                            .build();
                    clients.put( appId, clientP12);
                    log.info(decode(-143, -19043) + appId);
                    break;
                    
                case SINGLE_PEM_HTTP2 :
                    // APNs client from the key file, this time setting concurrent connections
                    log.info(decode(-185, 7283) + appId + decode(-161, 21541));
                    ApnsClient clientPEM = new ApnsClientBuilder()
                            .setConcurrentConnections( this.concurrentConnections )
                            .setConnectionTimeout( this.connectTimeoutMs, TimeUnit.MILLISECONDS)
                            .setClientCredentials( registration.certificateFile,registration.certificatePassword)
                            .setApnsServer( decode(-175, 22206))
                            .build();
                    clients.put( appId, clientPEM);
                    log.info(decode(-141, -29715) + appId);
                    break;
                    
                case NONE :
                    break;
                }
            }
        }
        catch ( Exception e)
        {
            close();
            throw new ConfigurationException(decode(-155, -8308) + e.getMessage(), e);
        }
    }

    /**
     * Closes the APNs clients.
     */
    public void close()
    {
        for ( ApnsClient client : clients.values() )
        {
            client.close();
        }
    }

    @Override
    public void initialize()
    {
        super.initialize();
    }
    

    @Override
    public String getProtocolName()
    {
        return decode(-188, -31510);
    }
    
    @Override
    public Logger getLogger(Operation aRequest)
    {
        return log.getChild( aRequest.topic );
    }
    
    @Override
    public long getTimeout()
    {
        return this.timeoutMs;
    }
    
    @Override
    public long getBufferSize() 
    {
        return this.maxPayloadSize;
    }
    
    @Override
    public boolean isRegistered( String anAppId)
    {
        if ( redirectQueue != null )
        {
            return true;
        }
        return registrations.containsKey( anAppId );
    }
    
    @Override
    public String getCertificatePath(String anAppId)
    {
        Registration registration = registrations.get( anAppId);
        if ( registration != null && registration.keyFile != null )
        {
            return registration.keyFile.toString();
        }
        return null;
    }
    
    @Override
    protected List<String> getFieldNames(String anAppId)
    {
        if ( registrations.containsKey( anAppId))
        {
            return registrations.get( anAppId).fieldNames;
        }
        return null;
    }
    
    @Override
    protected ApnsPushNotification sendNotification( Operation aRequest, Map<String, Object> aNativePayload )
            throws NotificationException
    {
        Logger itemLogger = this.getLogger( aRequest );
        PayloadFields apnsPayload = new PayloadFields( aNativePayload);
        if ( apnsPayload.getMode() != null
             &&
             apnsPayload.getMode().equals(decode(-178, 754)) 
             &&  aRequest.badge == null )
        {
            Session2.createNotification( Identifier.forNotification( aRequest.subscription), new NotificationCallback( this, itemLogger, aRequest, apnsPayload), storeLogger)
                    .execute( monitor.getExecutor());
            return null;
        }
        
        itemLogger.info(decode(-162, -13064) + aRequest.target + decode(-153, -8438) );
        try { // ex NumberFormatException
            PayloadFields payload = new PayloadFields( aNativePayload);
            
            payload.setContent( apnsPayload.getContent() );
            
            // A request badge has precedence over the payload's badge; a non-positive one clears it
            Integer badge = ( aRequest.badge != null && aRequest.badge > 0 ? aRequest.badge : null);
            
            if ( aRequest.badge != null )
            {
                payload.setBadge( badge);
            }
            else
            {
                payload.setBadge( apnsPayload.getBadge());
            }
            
            String payloadAsJSON = JsonSerializer.mapToJson( payload.toMap() );
            aRequest.payload = payloadAsJSON;

            return new SimpleApnsPushNotification( aRequest.deviceToken, aRequest.topic, payloadAsJSON);

        }
        catch ( NumberFormatException e )
        {
            itemLogger.error(decode(-157, 24728), e);
            throw new NotificationException(decode(-243, -4386) + e.getMessage(), e);
        }
        catch ( RuntimeException e)
        {
            itemLogger.fatal( decode(-138, 18339) + e.getMessage(), e );
            throw new NotificationException(decode(-140, 6694) + e.getMessage(), e);
        }
        catch ( Error e)
        {
            itemLogger.fatal( decode(-241, 27232) + e.getMessage(), e );
            throw new NotificationException(decode(-177, 2092) + e.getMessage(), e);
        }
    }
    
    @Override
    protected void send(Operation aRequest, Object aSendNativeData) throws SendException
    {
        Logger itemLogger = this.getLogger( aRequest );
        if ( redirectQueue != null )
        {
            aRequest.queue.complete( aRequest);
            redirectQueue.complete( aRequest);
            return;
        }
        
        Registration registration = registrations.get( aRequest.topic);

        switch ( registration.protocolVersion ) {
        case NONE :
            itemLogger.debug(decode(-142, 27710)
                    + aRequest.device + decode(-170, -28599) + aRequest.target + decode(-163, 11711) + aRequest.payload);
            aRequest.queue.complete( aRequest);
            return;
        case SINGLE_P12_HTTP2 :
        case SINGLE_PEM_HTTP2 :
            break;
            
        }
        
        if ( itemLogger.isDebugEnabled() ) {
            itemLogger.debug(decode(-156, -2026)
                    + aRequest.device + decode(-189, -26227) + aRequest.target + decode(-179, 30062) + aRequest.subscription + decode(-154, -23361) + aRequest.payload);
        }
        
        ApnsClient client = clients.get( aRequest.topic);
        
        if ( client == null )
        {
            throw new SendException(decode(-132, 1436) + aRequest.topic);
        }
        else
        {
            try {
                client.sendNotification((ApnsPushNotification)aSendNativeData)
                    .addListener( new ResponseListener( this, aRequest) );
                
                long payloadBytes = aRequest.payload.length();
                monitor.recordLength(aRequest.subscription, payloadBytes - aRequest.previousLength);
                
            }
            catch (RuntimeException e)
            {
                throw new SendException(decode(-174, -11750)
                        + aRequest.device + decode(-253, -13370)
                        + e.getMessage(),
                        e);
            }
            catch (Error e)
            {
                throw new SendException(decode(-250, -23502)
                        + aRequest.device + decode(-134, 21126)
                        + e.getMessage(),
                        e);
            }
        }
    }
    
    void handleSendResult( Operation aRequest, PushNotificationFuture<ApnsPushNotification, PushNotificationResponse<ApnsPushNotification>> aSendFuture )
    {
        Logger itemLogger = this.getLogger( aRequest );
        boolean isSuccessCallbackDone = false;
        try { // ex ExecutionException, InterruptedException, RuntimeException, Error
            boolean isAccepted = aSendFuture.isSuccess() && aSendFuture.get().isAccepted();
            if ( isAccepted )
            {
                aRequest.queue.complete( aRequest);
                isSuccessCallbackDone = true;
                if ( itemLogger.isInfoEnabled() ) {
                    itemLogger.info( decode(-184, -13783) + aRequest.device
                            + decode(-189, -26227) + aRequest.target + decode(-251, 15468));
                }
            }
            else
            {
                aRequest.queue.fail( aRequest, null);
                isSuccessCallbackDone = true;
                PushNotificationResponse<?> response = aSendFuture.get();
                final String rejectionReason = response.getRejectionReason();
                if ( rejectionReason != null )
                {
                    itemLogger.warn(decode(-158, 26579) + aRequest.device
                                + decode(-189, -26227) + aRequest.target + decode(-137, -5001) + rejectionReason);
                    
                    boolean isCleanup = rejectionReason.equals(decode(-252, -7010))
                            || rejectionReason.equals(decode(-256, -9594))
                            || rejectionReason.equals(decode(-247, -20931))
                            || rejectionReason.equals(decode(-144, -6459));
                    
                    if ( isCleanup ) {
                        Session2.createDeletion( Identifier.forDeletion( aRequest.subscription), storeLogger).schedule( monitor.getExecutor(), null);
                        itemLogger.info(decode(-150, -15533) + aRequest.subscription);
                    }
                }
                else
                {
                    itemLogger.warn(decode(-165, 9155) + aRequest.device
                        + decode(-189, -26227) + aRequest.target + decode(-135, -19224));
                }

                
            }
        }
        catch ( ExecutionException e )                    
        {
            itemLogger.error(decode(-183, -8958)
                    + aRequest.device + decode(-189, -26227) + aRequest.target + decode(-145, 4202), e);
            if ( ! isSuccessCallbackDone )
            {
                aRequest.queue.fail( aRequest, e);
            }
        }
        catch ( InterruptedException e )                    
        {
            itemLogger.error(decode(-133, 23974)
                    + aRequest.device + decode(-189, -26227) + aRequest.target + decode(-145, 4202), e);
            if ( ! isSuccessCallbackDone )
            {
                aRequest.queue.fail( aRequest, e);
            }
        }
        catch (RuntimeException e)
        {
            itemLogger.fatal(decode(-148, 24473)
                    + aRequest.device + decode(-189, -26227) + aRequest.target + decode(-244, -24821)
                    + e.getMessage(),
                    e);
            if ( ! isSuccessCallbackDone )
            {
                aRequest.queue.fail( aRequest, e);
            }
        }
        catch (Error e)
        {
            itemLogger.fatal(decode(-190, 31117)
                    + aRequest.device + decode(-189, -26227) + aRequest.target + decode(-173, -2128)
                    + e.getMessage(),
                    e);
            if ( ! isSuccessCallbackDone )
            {
                aRequest.queue.fail( aRequest, e);
            }
        }
    }

    private static String decode(int id, int salt) {
        int index = (id ^ 0xffffff44) & 0xffff;
        if (decodedStrings[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();
            int seed;
            switch (chars[0] & 0xff) {
                case 0: seed = 2; break;
                case 1: seed = 131; break;
                case 2: seed = 85; break;
                case 3: seed = 68; break;
                case 4: seed = 232; break;
                case 5: seed = 21; break;
                case 6: seed = 247; break;
                case 7: seed = 234; break;
                case 8: seed = 102; break;
                case 9: seed = 72; break;
                case 10: seed = 130; break;
                case 11: seed = 55; break;
                case 12: seed = 112; break;
                case 13: seed = 162; break;
                case 14: seed = 244; break;
                case 15: seed = 174; break;
                case 16: seed = 166; break;
                case 17: seed = 5; break;
                case 18: seed = 173; break;
                case 19: seed = 84; break;
                case 20: seed = 188; break;
                case 21: seed = 49; break;
                case 22: seed = 217; break;
                case 23: seed = 71; break;
                case 24: seed = 155; break;
                case 25: seed = 14; break;
                case 26: seed = 123; break;
                case 27: seed = 74; break;
                case 28: seed = 204; break;
                case 29: seed = 121; break;
                case 30: seed = 50; break;
                case 31: seed = 235; break;
                case 32: seed = 127; break;
                case 33: seed = 66; break;
                case 34: seed = 178; break;
                case 35: seed = 20; break;
                case 36: seed = 133; break;
                case 37: seed = 25; break;
                case 38: seed = 157; break;
                case 39: seed = 57; break;
                case 40: seed = 165; break;
                case 41: seed = 203; break;
                case 42: seed = 144; break;
                case 43: seed = 224; break;
                case 44: seed = 111; break;
                case 45: seed = 89; break;
                case 46: seed = 122; break;
                case 47: seed = 54; break;
                case 48: seed = 53; break;
                case 49: seed = 106; break;
                case 50: seed = 194; break;
                case 51: seed = 176; break;
                case 52: seed = 148; break;
                case 53: seed = 24; break;
                case 54: seed = 40; break;
                case 55: seed = 215; break;
                case 56: seed = 120; break;
                case 57: seed = 206; break;
                case 58: seed = 76; break;
                case 59: seed = 132; break;
                case 60: seed = 136; break;
                case 61: seed = 62; break;
                case 62: seed = 27; break;
                case 63: seed = 246; break;
                case 64: seed = 115; break;
                case 65: seed = 80; break;
                case 66: seed = 93; break;
                case 67: seed = 22; break;
                case 68: seed = 153; break;
                case 69: seed = 205; break;
                case 70: seed = 150; break;
                case 71: seed = 251; break;
                case 72: seed = 83; break;
                case 73: seed = 161; break;
                case 74: seed = 35; break;
                case 75: seed = 48; break;
                case 76: seed = 177; break;
                case 77: seed = 77; break;
                case 78: seed = 7; break;
                case 79: seed = 241; break;
                case 80: seed = 38; break;
                case 81: seed = 114; break;
                case 82: seed = 118; break;
                case 83: seed = 43; break;
                case 84: seed = 91; break;
                case 85: seed = 171; break;
                case 86: seed = 19; break;
                case 87: seed = 11; break;
                case 88: seed = 249; break;
                case 89: seed = 151; break;
                case 90: seed = 231; break;
                case 91: seed = 26; break;
                case 92: seed = 175; break;
                case 93: seed = 170; break;
                case 94: seed = 44; break;
                case 95: seed = 164; break;
                case 96: seed = 152; break;
                case 97: seed = 238; break;
                case 98: seed = 142; break;
                case 99: seed = 186; break;
                case 100: seed = 59; break;
                case 101: seed = 141; break;
                case 102: seed = 145; break;
                case 103: seed = 107; break;
                case 104: seed = 210; break;
                case 105: seed = 172; break;
                case 106: seed = 34; break;
                case 107: seed = 9; break;
                case 108: seed = 159; break;
                case 109: seed = 119; break;
                case 110: seed = 221; break;
                case 111: seed = 63; break;
                case 112: seed = 30; break;
                case 113: seed = 248; break;
                case 114: seed = 3; break;
                case 115: seed = 51; break;
                case 116: seed = 163; break;
                case 117: seed = 200; break;
                case 118: seed = 226; break;
                case 119: seed = 229; break;
                case 120: seed = 169; break;
                case 121: seed = 109; break;
                case 122: seed = 209; break;
                case 123: seed = 94; break;
                case 124: seed = 92; break;
                case 125: seed = 41; break;
                case 126: seed = 147; break;
                case 127: seed = 195; break;
                case 128: seed = 96; break;
                case 129: seed = 154; break;
                case 130: seed = 86; break;
                case 131: seed = 138; break;
                case 132: seed = 227; break;
                case 133: seed = 0; break;
                case 134: seed = 242; break;
                case 135: seed = 212; break;
                case 136: seed = 216; break;
                case 137: seed = 113; break;
                case 138: seed = 126; break;
                case 139: seed = 90; break;
                case 140: seed = 52; break;
                case 141: seed = 98; break;
                case 142: seed = 220; break;
                case 143: seed = 218; break;
                case 144: seed = 190; break;
                case 145: seed = 185; break;
                case 146: seed = 13; break;
                case 147: seed = 75; break;
                case 148: seed = 73; break;
                case 149: seed = 183; break;
                case 150: seed = 233; break;
                case 151: seed = 219; break;
                case 152: seed = 97; break;
                case 153: seed = 82; break;
                case 154: seed = 116; break;
                case 155: seed = 78; break;
                case 156: seed = 87; break;
                case 157: seed = 15; break;
                case 158: seed = 129; break;
                case 159: seed = 240; break;
                case 160: seed = 180; break;
                case 161: seed = 1; break;
                case 162: seed = 29; break;
                case 163: seed = 18; break;
                case 164: seed = 168; break;
                case 165: seed = 117; break;
                case 166: seed = 79; break;
                case 167: seed = 33; break;
                case 168: seed = 213; break;
                case 169: seed = 225; break;
                case 170: seed = 137; break;
                case 171: seed = 31; break;
                case 172: seed = 23; break;
                case 173: seed = 128; break;
                case 174: seed = 37; break;
                case 175: seed = 4; break;
                case 176: seed = 243; break;
                case 177: seed = 124; break;
                case 178: seed = 17; break;
                case 179: seed = 192; break;
                case 180: seed = 110; break;
                case 181: seed = 252; break;
                case 182: seed = 223; break;
                case 183: seed = 253; break;
                case 184: seed = 208; break;
                case 185: seed = 16; break;
                case 186: seed = 143; break;
                case 187: seed = 135; break;
                case 188: seed = 56; break;
                case 189: seed = 146; break;
                case 190: seed = 158; break;
                case 191: seed = 191; break;
                case 192: seed = 88; break;
                case 193: seed = 125; break;
                case 194: seed = 179; break;
                case 195: seed = 254; break;
                case 196: seed = 139; break;
                case 197: seed = 32; break;
                case 198: seed = 207; break;
                case 199: seed = 222; break;
                case 200: seed = 184; break;
                case 201: seed = 140; break;
                case 202: seed = 255; break;
                case 203: seed = 197; break;
                case 204: seed = 104; break;
                case 205: seed = 187; break;
                case 206: seed = 199; break;
                case 207: seed = 239; break;
                case 208: seed = 64; break;
                case 209: seed = 6; break;
                case 210: seed = 60; break;
                case 211: seed = 12; break;
                case 212: seed = 134; break;
                case 213: seed = 108; break;
                case 214: seed = 214; break;
                case 215: seed = 8; break;
                case 216: seed = 160; break;
                case 217: seed = 10; break;
                case 218: seed = 101; break;
                case 219: seed = 193; break;
                case 220: seed = 47; break;
                case 221: seed = 236; break;
                case 222: seed = 250; break;
                case 223: seed = 69; break;
                case 224: seed = 100; break;
                case 225: seed = 230; break;
                case 226: seed = 211; break;
                case 227: seed = 103; break;
                case 228: seed = 167; break;
                case 229: seed = 42; break;
                case 230: seed = 36; break;
                case 231: seed = 65; break;
                case 232: seed = 70; break;
                case 233: seed = 149; break;
                case 234: seed = 202; break;
                case 235: seed = 67; break;
                case 236: seed = 58; break;
                case 237: seed = 99; break;
                case 238: seed = 156; break;
                case 239: seed = 182; break;
                case 240: seed = 45; break;
                case 241: seed = 95; break;
                case 242: seed = 81; break;
                case 243: seed = 237; break;
                case 244: seed = 181; break;
                case 245: seed = 28; break;
                case 246: seed = 198; break;
                case 247: seed = 196; break;
                case 248: seed = 39; break;
                case 249: seed = 228; break;
                case 250: seed = 245; break;
                case 251: seed = 61; break;
                case 252: seed = 46; break;
                case 253: seed = 189; break;
                case 254: seed = 105; break;
                default: seed = 201; break;
            }
            int base = seed;
            int evenKey = (salt & 0xff) - base;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((salt & 0xffff) >>> 8) - base;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int pos = 0; pos < chars.length; pos++) {
                int parity = pos % 2;
                int at = pos;
                char current = chars[at];
                if (parity == 0) {
                    chars[at] = (char) (current ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
                } else {
                    chars[at] = (char) (current ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
                }
            }
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }
}
