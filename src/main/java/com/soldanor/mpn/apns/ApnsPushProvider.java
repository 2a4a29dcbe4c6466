/*
 * Reads an optional configuration file into per-topic registrations, builds one Pushy APNS client
 * per topic that needs one, and then turns send operations into APNS requests and their responses
 * into queue results. The constructor fills the registrations and the timing settings, then
 * creates the clients; any client failure closes those already built. At run time sendNotification
 * builds the JSON payload, send hands it to the topic's client with a ResponseListener attached,
 * and processResponse completes or fails the operation's queue. All literal text is produced by
 * decode from tables that the static initializer fills before any other static field is set.
 */
package com.soldanor.mpn.apns;

import com.soldanor.common.ConfigurationException;
import com.soldanor.common.Identifier;
import com.soldanor.common.NotificationException;
import com.soldanor.init.ConfigFormatException;
import com.soldanor.init.ConfigLocator;
import com.soldanor.init.ConfigReader;
import com.soldanor.init.ConfigValueException;
import com.soldanor.init.Logger;
import com.soldanor.init.Registry;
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

/**
 * Push notification provider based on Apple Push Notification service (APNS),
 * using the Pushy library.
 */
public class ApnsPushProvider extends AbstractPushProvider {

  /**
   * General provider logger; getLogger derives a child per topic from it.
   */
  private static final Logger log;
  /**
   * Logger handed to ConfigReader while the configuration file is parsed.
   */
  private static final Logger configLog;
  /**
   * Logger given to the Session2 notification and deletion tasks.
   */
  private static final Logger taskLog;
  
  /**
   * Default for timeout, in milliseconds as getTimeout documents; used when no file exists or the
   * file omits the value.
   */
  public static final long DEFAULT_TIMEOUT = 1000;
  
  public static final int DEFAULT_CONCURRENT_CONNECTIONS = 1;
  /**
   * Default APNS connection timeout in milliseconds, passed to the client builder with
   * TimeUnit.MILLISECONDS.
   */
  public static final long DEFAULT_CONNECTION_TIMEOUT = 30000;
  /**
   * Default for bufferSize, reported by getBufferSize as a long.
   */
  private static final int DEFAULT_BUFFER_SIZE = 4096;
  
  private static final String DEFAULT_NAME;
  
  /**
   * Topic to Registration, filled only in the constructor and only read afterwards; the same keys
   * drive client creation.
   */
  private final Map<String,Registration> registrations;
  /**
   * Configured timeout; the constructor rejects values of zero or below.
   */
  private final long timeout;
    
  /**
   * Passed only to the builder of SINGLE_PEM_HTTP2 clients.
   */
  private final int concurrentConnections;
  private final long connectionTimeout;
  private final int bufferSize;
  /**
   * Topic to client; a topic whose protocol creates no client has no entry, which send reports as
   * a SendException.
   */
  private final Map<String,ApnsClient> clients;
  
  /**
   * Encoded text entries built by the static initializer; decode reads entry i and caches its
   * result in decodedStrings at the same index.
   */
  private static final String[] encodedStrings;
  /**
   * Lazily filled cache of decoded entries, 78 slots to match encodedStrings.
   */
  private static final String[] decodedStrings;
  
  /**
   * Constructs the push notification provider based on Apple Push Notification service
   * (APNS). Defaults are used when no configuration file is found.
   *
   * @param commandQueue Associated queue for delivery results.
   * 
   * @throws ConfigurationException
   *           If the configuration is wrong or an APNS client cannot be created.
   */
  public ApnsPushProvider(final CommandQueue commandQueue) throws ConfigurationException {
    
    super(commandQueue);
        
    try {
    
      // Created before any reading so a missing file still leaves an empty registration map.
      this.registrations = new HashMap<String,Registration>();
      
      // A null result means no file is configured, so every setting falls back to its default and
      // no topics are registered.
      File config_file = ConfigLocator.find(decode(-12699, 32582), null);
      if (config_file == null) {
        this.timeout = DEFAULT_TIMEOUT;
        this.concurrentConnections = DEFAULT_CONCURRENT_CONNECTIONS;
        this.connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
        this.bufferSize = DEFAULT_BUFFER_SIZE;
      } else {
        // A located path that is missing or is not a regular file is a configuration error, unlike
        // no path at all.
        if (!config_file.exists() || !config_file.isFile()) {
          throw new ConfigurationException(decode(-12707, -21840));
        }
      
        ConfigReader config_props = new ConfigReader(config_file, new ConfigHandler(this), configLog);
        // Topics are numbered 1 to num_topics; a missing count reads as 0 and registers nothing.
        int num_topics = config_props.getInt(decode(-12718, 4633), 0);
        for (int i=1; i<=num_topics; i++) {
          // Each per-topic key is a decoded prefix, the topic number and a decoded suffix, so for
          // i = 2 the lookup is prefix + "2" + suffix.
          String topic = config_props.getString(decode(-12706, -14743) + i + decode(-12720, -22502)); 
          Registration registration = new Registration();
          ProtocolVersion protocol_version = null;
          try {
            // valueOf throws IllegalArgumentException for an unknown name, turned into a
            // ConfigurationException that carries the reader's current line number and the topic
            // number.
            protocol_version = ProtocolVersion.valueOf(config_props.getString(decode(-12703, 3260) + i + decode(-12716, -18580)));
          } catch (IllegalArgumentException e) {
            throw new ConfigurationException(decode(-12721, 26334) + config_props.getLineNumber() + decode(-12704, 19474) + i + decode(-12675, -27033));
          }
          registration.protocolVersion = protocol_version;
          
          // Only the two certificate-based protocols read a certificate file and password; every
          // other version leaves them null.
          switch (protocol_version) {
            
            case SINGLE_P12_HTTP2:
            case SINGLE_PEM_HTTP2:
              File cert_file = config_props.getFile(decode(-12703, 3260) + i + decode(-12752, -6853));
              if (!cert_file.exists() || !cert_file.isFile()) {
                throw new ConfigurationException(decode(-12710, 17499) + config_props.getLineNumber() + decode(-12687, -17349) + i + decode(-12701, 28407));
              }
              String cert_password = config_props.getString(decode(-12703, 3260) + i + decode(-12713, -257)); 
              registration.certificateFile = cert_file;
              registration.certificatePassword = cert_password;
            break;
            
            default:
            break;
            
          }
          
          // Topics starting with a decoded prefix must also name an existing key file, which
          // getCertificatePath later exposes.
          if (topic.startsWith(decode(-12679, -11711))) {
            File key_file = config_props.getFile(decode(-12703, 3260) + i + decode(-12705, 27898));
            if (!key_file.exists() || !key_file.isFile()) {
                throw new ConfigurationException(decode(-12710, 17499) + config_props.getLineNumber() + decode(-12698, 6125) + i + decode(-12748, -25525));
            }
            registration.keyFile = key_file;
          }
          
          registration.fieldNames = readFieldNames(config_props, i);
          
          // A repeated topic name replaces the earlier registration.
          this.registrations.put(topic, registration);
          
        }
        
        try {
          // Read after the topic loop, so getLineNumber in the error below reflects the reader's
          // position at that point.
          this.timeout = config_props.getLong(decode(-12751, 11440), DEFAULT_TIMEOUT);
          if (this.timeout <= 0) {
            throw new ConfigurationException(decode(-12710, 17499) + config_props.getLineNumber() + decode(-12746, 16649));
          }
        } catch (IllegalArgumentException nfe) {
          throw nfe;
        }
        
        try {
          // These three values are taken as read, with no range check.
          this.concurrentConnections = config_props.getInt(decode(-12674, 32373), DEFAULT_CONCURRENT_CONNECTIONS);
          this.connectionTimeout = config_props.getLong(decode(-12719, -23321), DEFAULT_CONNECTION_TIMEOUT);
          this.bufferSize = config_props.getInt(decode(-12681, 12051), DEFAULT_BUFFER_SIZE);
        } catch (IllegalArgumentException nfe) {
          throw nfe;
        }
      }
      
    } catch (IOException e) {
      // The three checked reader exceptions become ConfigurationException carrying only the
      // original message.
      throw new ConfigurationException(e.getMessage());
    } catch (ConfigFormatException e) {
      throw new ConfigurationException(e.getMessage());
    } catch (ConfigValueException e) {
      throw new ConfigurationException(e.getMessage());
    }
    
    // Assigned before the client loop because close, called on a failure below, iterates this map.
    this.clients = new ConcurrentHashMap<String,ApnsClient>();
    
    try {
    
      for (String topic : this.registrations.keySet()) {
        Registration registration = this.registrations.get(topic);
        switch (registration.protocolVersion) {
          case SINGLE_P12_HTTP2:
            log.info(decode(-12685, 18446) + topic + decode(-12708, 952));
            // Built with the connection timeout and certificate credentials only; the
            // concurrent-connection setting is not applied to this protocol.
            ApnsClient apns_client = (new ApnsClientBuilder())
                .setConnectionTimeout(this.connectionTimeout, TimeUnit.MILLISECONDS)
                .setClientCredentials(registration.certificateFile, registration.certificatePassword)
                .setApnsServer(decode(-12690, -19363))
                .build();
            this.clients.put(topic, apns_client);
            log.info(decode(-12697, -30635) + topic);
          break;
          case SINGLE_PEM_HTTP2:
            log.info(decode(-12715, 28132) + topic + decode(-12700, 17861));
            apns_client = (new ApnsClientBuilder())
                .setConcurrentConnections(this.concurrentConnections)
                .setConnectionTimeout(this.connectionTimeout, TimeUnit.MILLISECONDS)
                .setClientCredentials(registration.certificateFile, registration.certificatePassword)
                .setApnsServer(decode(-12744, 28292))
                .build();
            this.clients.put(topic, apns_client);
            log.info(decode(-12727, 19214) + topic);
          break;
          // NONE registers the topic without a client; send completes such operations without
          // contacting APNS.
          case NONE:
          break;
          default:
          break;
        }
      }
    
    } catch (Exception e) {
      // Releases every client created before the failure, then reports the failure with the
      // original exception as cause.
      close();
      throw new ConfigurationException(decode(-12723, 31366) + e.getMessage(), e);
    }
    
  }
  
  /**
   * Closes the APNS clients.
   */
  public void close() {
    // Closes each client built so far; safe to call from the constructor because clients is
    // already set.
    for (ApnsClient apns_client : this.clients.values()) {
      apns_client.close();
    }
  }
  
  @Override
  public void initialize() {
    // Only delegates to the superclass.
    super.initialize();
  }
  
  /** 
   * Returns the protocol name.
   * 
   * @return The protocol name.
   */ 
  @Override
  public String getProtocolName() {
    // Returns a constant text taken from the decode table.
    return decode(-12722, 19434);
  }
  
  /**
   * Returns the logger for the specified operation.
   * 
   * @param op Current operation.
   * 
   * @return Operation associated logger.
   */
  @Override
  public Logger getLogger(Operation op) {
    // Uses the operation's topic as the child name, so each topic logs under its own child of log.
    return log.getChild(op.topic);
  }
  
  /**
   * Returns the timeout in milliseconds.
   * 
   * @return Timeout in milliseconds.
   */
  @Override
  public long getTimeout() {
    return this.timeout;
  }
  
  /**
   * Returns the maximum buffer size in bytes.
   * 
   * @return Maximum buffer size in bytes.
   */
  @Override
  public long getBufferSize() {
    return this.bufferSize;
  }
  
  /**
   * Check whether the specified topic is configured; always true when a redirect queue is set.
   * 
   * It does not ping the corresponding APNS client.
   * 
   * @param topic Topic.
   */
  @Override
  public boolean isRegistered(String topic) {
    // With a redirect queue every topic counts as registered, since send then forwards operations
    // instead of using a client.
    return this.redirectQueue != null || this.registrations.containsKey(topic);
  }
  
  /**
   * Gets the key file location configured for the specified topic.
   * 
   * @param topic Topic.
   * 
   * @return Key file location, or <code>null</code> if the topic is not configured or has no key file.
   */
  @Override
  public String getCertificatePath(String topic) {
    Registration registration = this.registrations.get(topic);
    // Only the key file read for prefixed topics is reported; certificate files are never returned
    // here.
    return registration == null || registration.keyFile == null ? null : registration.keyFile.toString();
  }
  
  /**
   * Get the field names of the custom notification mapping.
   * 
   * @param topic Topic.
   * 
   * @return Returns the list of fields names for the custom notification mapping,
   *         <code>null</code> if the topic is not configured.
   */
  @Override
  protected List<String> getFieldNames(String topic) {
    // Returns the list read by readFieldNames for that topic, or null when the topic has no
    // registration.
    return this.registrations.containsKey(topic)? this.registrations.get(topic).fieldNames : null;
  }
  
  /**
   * Builds the APNS push notification request for the specified operation.
   * 
   * @param operation The send operation.
   * @param fields Notification fields.
   * 
   * @return The APNS push notification, or <code>null</code> if the operation is handled by a separate task.
   * 
   * @throws NotificationException If the payload cannot be built.
   */
  @Override
  protected ApnsPushNotification sendNotification(Operation operation, Map<String,Object> fields)
      throws NotificationException {
    // The payload is read twice from the same field map: once as the original, once as the copy
    // that is reshaped for APNS.
    Logger operation_log = getLogger(operation);
    PayloadFields original = new PayloadFields(fields);
    // In the decoded mode with no badge override, the work goes to an asynchronous Session2
    // notification task whose NotificationCallback holds the original fields; returning null tells
    // the caller there is no request to send now.
    if (original.getMode() != null && original.getMode().equals(decode(-12673, 2888)) && operation.badge == null) {
      Session2.createNotification(Identifier.forNotification(operation.subscription),
          new NotificationCallback(this, operation_log, operation, original), taskLog).execute(monitor.getExecutor());
      return null;
    }
    // From here the operation is sent directly and its payload is built synchronously.
    operation_log.info(decode(-12712, -19174) + operation.target + decode(-12700, 17861));
    try {
      // A second PayloadFields over the same map, then content and badge are set explicitly before
      // serialization.
      PayloadFields apnsPayload = new PayloadFields(fields);
      apnsPayload.setContent(original.getContent());
      // A null operation badge keeps the badge from the fields; otherwise the operation's value
      // wins, so badge 5 sends 5 and badge 0 or -3 removes the badge.
      if (operation.badge == null) {
        apnsPayload.setBadge(original.getBadge());
      } else {
        // Non-positive values clear the field
        apnsPayload.setBadge(operation.badge > 0 ? operation.badge : null);
      }
      String payload = JsonSerializer.mapToJson(apnsPayload.toMap());
      // Stored on the operation because send logs it and measures its length for the monitor.
      operation.payload = payload;
      // Built from the operation's device token and topic with the serialized JSON as payload.
      return new SimpleApnsPushNotification(operation.deviceToken, operation.topic, payload);
    } catch (NumberFormatException nfe) {
      // Number parsing failures are logged at severe level and reported as NotificationException
      // with the cause attached.
      operation_log.severe(decode(-12731, 24201), nfe);
      throw new NotificationException(decode(-12736, 6393) + nfe.getMessage(), nfe);
    } catch (RuntimeException re) {
      operation_log.error(decode(-12678, 11724) + re.getMessage(), re);
      throw new NotificationException(decode(-12733, -23747) + re.getMessage(), re);
    } catch (Error err) {
      operation_log.error(decode(-12747, 17470) + err.getMessage(), err);
      throw new NotificationException(decode(-12724, 24512) + err.getMessage(), err);
    }
  }

  /**
   * Sends the notification through the APNS client configured for the operation's topic.
   * 
   * @param operation The send operation with an APNS push notification request.
   * @param request The APNS push notification.
   * 
   * @throws SendException If no client is configured or the request cannot be sent.
   */
  @Override
  protected void send(Operation operation, Object request) throws SendException {
    Logger operation_log = getLogger(operation);
    // With a redirect queue the operation is completed on its own queue and then on the redirect
    // queue, and nothing goes to APNS.
    if (this.redirectQueue != null) {
      operation.queue.complete(operation);
      this.redirectQueue.complete(operation);
      return;
    }
    // Looks up the registration by topic; the protocol NONE case ends here by completing the
    // operation unsent.
    Registration registration = this.registrations.get(operation.topic);
    switch (registration.protocolVersion) {
      case NONE:
        operation_log.error(decode(-12680, 1670) + operation.device + 
            decode(-12694, -2803) + operation.target +
            decode(-12711, -27374) + operation.payload);
        operation.queue.complete(operation);
        return;
      default:
        break;
    }
    // Logs device, target, subscription and payload before the client lookup whenever error-level
    // logging is enabled.
    if (operation_log.isErrorEnabled()) {
      operation_log.error(decode(-12689, 27997) + operation.device + 
          decode(-12740, 11566) + operation.target + decode(-12696, 11551) + operation.subscription +
          decode(-12732, -8599) + operation.payload);
    }
    // A topic with a registration but no client, for example one whose builder was never run,
    // fails with SendException.
    ApnsClient apns_client = this.clients.get(operation.topic);
    if (apns_client == null) {
      throw new SendException(decode(-12683, -10278) + operation.topic);
    }
    try {
      // sendNotification returns at once with a future; the ResponseListener receives that future
      // when APNS answers, and processResponse takes the same future type.
      apns_client.sendNotification((ApnsPushNotification) request).addListener(new ResponseListener(this, operation));
      // Records the change in payload length against the subscription, for example 120 characters
      // now against previousLength 100 records 20.
      monitor.recordLength(operation.subscription, operation.payload.length() - operation.previousLength);
    } catch (RuntimeException re) {
      throw new SendException(decode(-12725, 24025) + operation.device + decode(-12692, 22774) + re.getMessage(), re);
    } catch (Error err) {
      throw new SendException(decode(-12714, 3765) + operation.device + decode(-12686, 5760) + err.getMessage(), err);
    }
  }
  
  /**
   * Manage APNS response.
   * 
   * @param operation The reference original notification operation.
   * @param push_response The response to be process.
   */
  void processResponse(Operation operation,
      PushNotificationFuture<ApnsPushNotification, PushNotificationResponse<ApnsPushNotification>> push_response) {
    // Runs once the response future is done, so get() below does not wait for the network.
    Logger operation_log = getLogger(operation);
    // Set as soon as the queue is completed or failed, so a later exception in logging, get() or
    // deletion scheduling does not fail the operation a second time.
    boolean operation_closed = false;
    try {
      // Accepted only when the future succeeded and APNS accepted the request; everything else
      // takes the rejection branch.
      boolean accepted = push_response.isSuccess() && push_response.get().isAccepted();
      if (accepted) {
        operation.queue.complete(operation);
        operation_closed = true;
        if (operation_log.isInfoEnabled()) {
          operation_log.info(
              decode(-12730, 6844) + operation.device + decode(-12740, 11566) + 
                  operation.target + decode(-12682, -24981));
        }
      } else {
        // The queue is failed before the rejection reason is read, so if get() then throws,
        // operation_closed already prevents a second fail.
        operation.queue.fail(operation, null);
        operation_closed = true;
        String rejectionReason = push_response.get().getRejectionReason();
        if (rejectionReason != null) {
          operation_log.warn(decode(-12743, -2598) + operation.device + decode(-12740, 11566) + 
              operation.target + decode(-12739, 10725) + rejectionReason);
          // A reason equal to one of four decoded texts means the subscription is treated as dead.
          boolean remove_subscription = 
              rejectionReason.equals(decode(-12728, -15795))
              || rejectionReason.equals(decode(-12734, 16087))
              || rejectionReason.equals(decode(-12688, -17823))
              || rejectionReason.equals(decode(-12750, 16488));
          if (remove_subscription) {
            // Deletion is scheduled on the monitor's executor and runs apart from this response
            // handler.
            Session2.createDeletion(Identifier.forDeletion(operation.subscription), taskLog).schedule(monitor.getExecutor(), null);
            operation_log.info(decode(-12702, 15011) + operation.subscription);
          }
        } else {
          // A rejection with no reason is only logged; the subscription is kept.
          operation_log.warn(
              decode(-12691, 5965) + operation.device + decode(-12740, 11566) + 
                  operation.target + decode(-12677, 10511));
        }
      }
    } catch (ExecutionException e) {
      operation_log.severe(decode(-12709, -3136) + operation.device + decode(-12740, 11566) + 
          operation.target + decode(-12745, 23709), e);
      // Each failure handler fails the operation only if neither outcome was recorded above.
      if (!operation_closed) {
        operation.queue.fail(operation, e);
      }
    } catch (InterruptedException e) {
      operation_log.severe(decode(-12735, -8627) + operation.device + decode(-12740, 11566) + 
          operation.target + decode(-12745, 23709), e);
      if (!operation_closed) {
        operation.queue.fail(operation, e);
      }
    } catch(RuntimeException re) {
      operation_log.error(decode(-12693, -22873) + operation.device + decode(-12740, 11566) + 
          operation.target + decode(-12729, -20742) + re.getMessage(), re);
      if (!operation_closed) {
        operation.queue.fail(operation, re);
      }
    } catch(Error err) {
      operation_log.error(decode(-12695, -10646) + operation.device + decode(-12740, 11566) + 
          operation.target + decode(-12741, 31938) + err.getMessage(), err);
      if (!operation_closed) {
        operation.queue.fail(operation, err);
      }
    }
  }
  
  static {
    // Fills 78 encoded entries from data. Each chunk's length is the character just before it, and
    // each character is XORed with the current key combined with a mask that cycles over seven
    // values by position.
    String[] strings = new String[78];
    int count = 0;
    String data = "";
    int data_length = "".length();
    char chunk_length = '\u0012';
    int position = -1;
    decoding:
    while (data_length > 0) {
      // The first segment uses key 10; after the stage switch below the following segment uses key
      // 98.
      int key = 10;
      position++;
      String chunk = data.substring(position, position + chunk_length);
      int stage = -1;
      while (true) {
        char[] chars = chunk.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
          int mask;
          switch (index % 7) {
            case 0:
              mask = 49;
            break;
            case 1:
              mask = 101;
            break;
            case 2:
              mask = 7;
            break;
            case 3:
              mask = 84;
            break;
            case 4:
              mask = 84;
            break;
            case 5:
              mask = 16;
            break;
            default:
              mask = 32;
            break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
          index++;
        } while (index < length);
        String value = new String(chars).intern();
        switch (stage) {
          case 0:
            strings[count++] = value;
            // Advances past the chunk; if data remains, the next character is the length of the
            // next chunk.
            if ((position += chunk_length) < data_length) {
              chunk_length = data.charAt(position);
              break;
            }
            break decoding;
          default:
            strings[count++] = value;
            if ((position += chunk_length) < data_length) {
              chunk_length = data.charAt(position);
              continue decoding;
            }
            // Once the first segment is used up, the second segment is loaded with its own
            // starting chunk length and read position.
            data = "";
            data_length = "".length();
            chunk_length = '\u0011';
            position = -1;
            break;
        }
        key = 98;
        position++;
        chunk = data.substring(position, position + chunk_length);
        stage = 0;
      }
    }
    // The arrays are set before the loggers and other constants because each of those calls
    // decode, which reads both arrays.
    encodedStrings = strings;
    decodedStrings = new String[78];
    DEFAULT_NAME = decode(-12726, -17831);
    log = Logger.getLogger(decode(-12749, 8923));
    configLog = Logger.getLogger(decode(-12684, -14461));
    taskLog = Logger.getLogger(decode(-12676, 8539));
    // Two decoded names are registered with Registry while the class loads.
    Registry.register(decode(-12717, 7484));
    Registry.register(decode(-12742, -3978));
  }
  
  /**
   * Returns entry index decoded once and then cached. id selects the entry and key sets the two
   * starting XOR keys.
   */
  private static String decode(int id, int key) {
    // Flips the id against a fixed pattern and keeps 16 bits; for example id -12699 is 0xFFFFCE65,
    // and XOR 0xFFFFCE70 gives 0x15, index 21.
    int index = (id ^ 0xffffce70) & 0xffff;
    // An entry already decoded is returned from the cache; an index with no encoded entry returns
    // null.
    if (decodedStrings[index] == null && encodedStrings[index] != null) {
      char[] chars = encodedStrings[index].toCharArray();
      int seed;
      // The seed comes from the low byte of the entry's first, still-encoded character through a
      // fixed 256-entry table.
      switch (chars[0] & 0xff) {
        case 0: seed = 209; break;
        case 1: seed = 38; break;
        case 2: seed = 33; break;
        case 3: seed = 21; break;
        case 4: seed = 82; break;
        case 5: seed = 148; break;
        case 6: seed = 244; break;
        case 7: seed = 179; break;
        case 8: seed = 11; break;
        case 9: seed = 243; break;
        case 10: seed = 26; break;
        case 11: seed = 143; break;
        case 12: seed = 147; break;
        case 13: seed = 162; break;
        case 14: seed = 177; break;
        case 15: seed = 65; break;
        case 16: seed = 234; break;
        case 17: seed = 228; break;
        case 18: seed = 127; break;
        case 19: seed = 104; break;
        case 20: seed = 77; break;
        case 21: seed = 88; break;
        case 22: seed = 114; break;
        case 23: seed = 56; break;
        case 24: seed = 17; break;
        case 25: seed = 230; break;
        case 26: seed = 18; break;
        case 27: seed = 200; break;
        case 28: seed = 35; break;
        case 29: seed = 90; break;
        case 30: seed = 227; break;
        case 31: seed = 30; break;
        case 32: seed = 99; break;
        case 33: seed = 163; break;
        case 34: seed = 19; break;
        case 35: seed = 121; break;
        case 36: seed = 124; break;
        case 37: seed = 64; break;
        case 38: seed = 240; break;
        case 39: seed = 231; break;
        case 40: seed = 108; break;
        case 41: seed = 6; break;
        case 42: seed = 115; break;
        case 43: seed = 25; break;
        case 44: seed = 40; break;
        case 45: seed = 61; break;
        case 46: seed = 62; break;
        case 47: seed = 109; break;
        case 48: seed = 181; break;
        case 49: seed = 32; break;
        case 50: seed = 186; break;
        case 51: seed = 165; break;
        case 52: seed = 28; break;
        case 53: seed = 194; break;
        case 54: seed = 57; break;
        case 55: seed = 171; break;
        case 56: seed = 3; break;
        case 57: seed = 112; break;
        case 58: seed = 201; break;
        case 59: seed = 20; break;
        case 60: seed = 198; break;
        case 61: seed = 4; break;
        case 62: seed = 174; break;
        case 63: seed = 219; break;
        case 64: seed = 206; break;
        case 65: seed = 176; break;
        case 66: seed = 75; break;
        case 67: seed = 76; break;
        case 68: seed = 42; break;
        case 69: seed = 182; break;
        case 70: seed = 213; break;
        case 71: seed = 24; break;
        case 72: seed = 96; break;
        case 73: seed = 187; break;
        case 74: seed = 229; break;
        case 75: seed = 153; break;
        case 76: seed = 245; break;
        case 77: seed = 50; break;
        case 78: seed = 107; break;
        case 79: seed = 216; break;
        case 80: seed = 238; break;
        case 81: seed = 218; break;
        case 82: seed = 156; break;
        case 83: seed = 94; break;
        case 84: seed = 236; break;
        case 85: seed = 111; break;
        case 86: seed = 102; break;
        case 87: seed = 159; break;
        case 88: seed = 254; break;
        case 89: seed = 110; break;
        case 90: seed = 184; break;
        case 91: seed = 178; break;
        case 92: seed = 235; break;
        case 93: seed = 63; break;
        case 94: seed = 224; break;
        case 95: seed = 237; break;
        case 96: seed = 34; break;
        case 97: seed = 55; break;
        case 98: seed = 144; break;
        case 99: seed = 93; break;
        case 100: seed = 71; break;
        case 101: seed = 158; break;
        case 102: seed = 204; break;
        case 103: seed = 106; break;
        case 104: seed = 84; break;
        case 105: seed = 170; break;
        case 106: seed = 172; break;
        case 107: seed = 0; break;
        case 108: seed = 223; break;
        case 109: seed = 249; break;
        case 110: seed = 203; break;
        case 111: seed = 49; break;
        case 112: seed = 58; break;
        case 113: seed = 101; break;
        case 114: seed = 169; break;
        case 115: seed = 150; break;
        case 116: seed = 141; break;
        case 117: seed = 225; break;
        case 118: seed = 86; break;
        case 119: seed = 137; break;
        case 120: seed = 83; break;
        case 121: seed = 15; break;
        case 122: seed = 202; break;
        case 123: seed = 131; break;
        case 124: seed = 168; break;
        case 125: seed = 27; break;
        case 126: seed = 128; break;
        case 127: seed = 192; break;
        case 128: seed = 120; break;
        case 129: seed = 190; break;
        case 130: seed = 183; break;
        case 131: seed = 14; break;
        case 132: seed = 152; break;
        case 133: seed = 13; break;
        case 134: seed = 7; break;
        case 135: seed = 2; break;
        case 136: seed = 9; break;
        case 137: seed = 140; break;
        case 138: seed = 149; break;
        case 139: seed = 242; break;
        case 140: seed = 44; break;
        case 141: seed = 145; break;
        case 142: seed = 251; break;
        case 143: seed = 214; break;
        case 144: seed = 246; break;
        case 145: seed = 222; break;
        case 146: seed = 119; break;
        case 147: seed = 53; break;
        case 148: seed = 207; break;
        case 149: seed = 226; break;
        case 150: seed = 73; break;
        case 151: seed = 89; break;
        case 152: seed = 248; break;
        case 153: seed = 132; break;
        case 154: seed = 80; break;
        case 155: seed = 191; break;
        case 156: seed = 51; break;
        case 157: seed = 221; break;
        case 158: seed = 199; break;
        case 159: seed = 103; break;
        case 160: seed = 189; break;
        case 161: seed = 5; break;
        case 162: seed = 81; break;
        case 163: seed = 220; break;
        case 164: seed = 157; break;
        case 165: seed = 126; break;
        case 166: seed = 1; break;
        case 167: seed = 46; break;
        case 168: seed = 253; break;
        case 169: seed = 113; break;
        case 170: seed = 100; break;
        case 171: seed = 188; break;
        case 172: seed = 116; break;
        case 173: seed = 85; break;
        case 174: seed = 37; break;
        case 175: seed = 146; break;
        case 176: seed = 54; break;
        case 177: seed = 22; break;
        case 178: seed = 205; break;
        case 179: seed = 155; break;
        case 180: seed = 210; break;
        case 181: seed = 167; break;
        case 182: seed = 135; break;
        case 183: seed = 215; break;
        case 184: seed = 241; break;
        case 185: seed = 87; break;
        case 186: seed = 23; break;
        case 187: seed = 130; break;
        case 188: seed = 45; break;
        case 189: seed = 208; break;
        case 190: seed = 91; break;
        case 191: seed = 164; break;
        case 192: seed = 185; break;
        case 193: seed = 212; break;
        case 194: seed = 12; break;
        case 195: seed = 154; break;
        case 196: seed = 129; break;
        case 197: seed = 31; break;
        case 198: seed = 151; break;
        case 199: seed = 211; break;
        case 200: seed = 95; break;
        case 201: seed = 193; break;
        case 202: seed = 67; break;
        case 203: seed = 252; break;
        case 204: seed = 255; break;
        case 205: seed = 78; break;
        case 206: seed = 72; break;
        case 207: seed = 105; break;
        case 208: seed = 39; break;
        case 209: seed = 29; break;
        case 210: seed = 60; break;
        case 211: seed = 123; break;
        case 212: seed = 217; break;
        case 213: seed = 161; break;
        case 214: seed = 125; break;
        case 215: seed = 16; break;
        case 216: seed = 197; break;
        case 217: seed = 43; break;
        case 218: seed = 8; break;
        case 219: seed = 68; break;
        case 220: seed = 232; break;
        case 221: seed = 98; break;
        case 222: seed = 133; break;
        case 223: seed = 247; break;
        case 224: seed = 41; break;
        case 225: seed = 36; break;
        case 226: seed = 233; break;
        case 227: seed = 239; break;
        case 228: seed = 117; break;
        case 229: seed = 166; break;
        case 230: seed = 180; break;
        case 231: seed = 48; break;
        case 232: seed = 134; break;
        case 233: seed = 160; break;
        case 234: seed = 66; break;
        case 235: seed = 122; break;
        case 236: seed = 97; break;
        case 237: seed = 195; break;
        case 238: seed = 173; break;
        case 239: seed = 10; break;
        case 240: seed = 136; break;
        case 241: seed = 92; break;
        case 242: seed = 139; break;
        case 243: seed = 118; break;
        case 244: seed = 59; break;
        case 245: seed = 74; break;
        case 246: seed = 142; break;
        case 247: seed = 69; break;
        case 248: seed = 196; break;
        case 249: seed = 52; break;
        case 250: seed = 138; break;
        case 251: seed = 47; break;
        case 252: seed = 79; break;
        case 253: seed = 175; break;
        case 254: seed = 250; break;
        default: seed = 70; break;
      }
      // The low byte of key minus the seed, wrapped into 0 to 255, starts the key for even
      // positions; for key 32582 (0x7F46) and a seed of 100 this gives 70 - 100 + 256 = 226.
      int even_key = (key & 0xff) - seed;
      if (even_key < 0) {
        even_key += 256;
      }
      // The high byte of the low 16 key bits minus the seed starts the odd-position key; for the
      // same key and seed, 127 - 100 = 27.
      int odd_key = ((key & 0xffff) >>> 8) - seed;
      if (odd_key < 0) {
        odd_key += 256;
      }
      // Even and odd positions use separate rolling keys. After each character is decoded, its key
      // is rotated right by three bits within a byte and XORed with the decoded character, so
      // every output depends on the characters before it.
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ even_key);
          even_key = ((even_key >>> 3 | even_key << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char) (chars[i] ^ odd_key);
          odd_key = ((odd_key >>> 3 | odd_key << 5) ^ chars[i]) & 0xff;
        }
      }
      // Interned and cached so later calls with the same id return the same instance without
      // decoding again.
      decodedStrings[index] = new String(chars).intern();
    }
    return decodedStrings[index];
  }
}
