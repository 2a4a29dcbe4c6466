/*
 * Starts, serves and stops the MPN module's parts, and deletes subscriptions in background
 * batches. start() loads the database limits and the optional settings file, then builds the
 * command queue, APNs provider, dispatcher, metadata wrapper, request handler and service in that
 * order, and starts the service last. The other parts reach each other through this manager's
 * getters and package fields, so every getter returns null until start() has run. clear() collects
 * subscription ids in one shared list and keeps at most one ClearSubscriptionTask scheduled
 * through clearRunning. That task works through the static helpers at the end of the class.
 */
package com.soldanor.mpn;

import com.soldanor.common.ConfigurationException;
import com.soldanor.host.PushServer;
import com.soldanor.init.ConfigFormatException;
import com.soldanor.init.ConfigReader;
import com.soldanor.init.Logger;
import com.soldanor.mpn.apns.ApnsPushProvider;
import com.soldanor.mpn.client.MpnException;
import com.soldanor.mpn.json.errors.ConnectionError;
import com.soldanor.mpn.notification.MpnRequestHandler;
import com.soldanor.mpn.notification.MpnService;
import com.soldanor.mpn.request.Dispatcher;
import com.soldanor.mpn.status_adapters.MpnMetadataProviderWrapper;
import com.soldanor.mpndb.ActiveFlagged;
import com.soldanor.mpndb.DatabaseConfig;
import com.soldanor.mpndb.MpnDatabase;
import com.soldanor.mpndb.MpnDbException;
import com.soldanor.mpndb.MpndbConfig;
import com.soldanor.mpndb.beans.Subscription;
import com.soldanor.pool.core.Pool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The MPN module: it starts and stops its parts, and clears the subscriptions of suspended
 * devices in the background.
 */
public class MpnManager {

    private static final Logger log = Logger.getLogger("mpn");

    /** The module's settings file in the configuration folder; it may be missing. */
    public static final String SETTINGS_FILE = "mpn.properties";

    /** The setting that hands notifications to the server instead of sending them to APNs. */
    public static final String REDIRECT_SETTING = "apns.redirect";

    /** How many subscriptions a clear task deletes in one database operation. */
    static final int CLEAR_BATCH = 20;

    /**
     * Folder that both the database limits and the optional settings file are read from.
     */
    final File confDir;
    final PushServer host;
    /**
     * Filled by start() through load(); CommandQueue.getLimits reads this field directly.
     */
    final MpndbConfig limits = new MpndbConfig();
    /**
     * Stays null when the settings file is missing, so getSettings() returns null in that case as
     * well.
     */
    private ConfigReader settings;
    /**
     * False unless the settings file sets it; package-visible because CommandQueue.isRedirecting
     * reads it directly.
     */
    boolean redirect;
    private MpnDatabase database;
    private CommandQueue queue;
    private ApnsPushProvider provider;
    private Dispatcher dispatcher;
    private MpnMetadataProviderWrapper metadata;
    private MpnRequestHandler requestHandler;
    private MpnService service;
    /**
     * Ids waiting for deletion. clear() appends to it under its own monitor, and the same list
     * object is handed to the clear task, which clearSubscriptions takes from under the same
     * monitor.
     */
    private final List<String> clearing = new ArrayList<>();
    /**
     * True from the moment clear() schedules a task; a task is scheduled only when this flips from
     * false to true.
     */
    private final AtomicBoolean clearRunning = new AtomicBoolean();

    public MpnManager(File confDir, PushServer host) {
        this.confDir = confDir;
        this.host = host;
    }

    public void start() throws MpnDbException, ConfigurationException, IOException, ConfigFormatException {
        // Runs first because load() both fills the limits and returns the database handle that
        // stop() and clearSubscriptions use.
        database = limits.load(confDir);
        File settingsFile = new File(confDir, SETTINGS_FILE);
        // With no settings file there is no reader and redirect keeps its false default.
        if (settingsFile.isFile()) {
            settings = new ConfigReader(settingsFile, null, log);
            redirect = settings.getBoolean(REDIRECT_SETTING, false);
        }
        // The queue is built before the provider, which is given the queue.
        queue = new CommandQueue(this);
        provider = new ApnsPushProvider(queue);
        provider.initialize();
        dispatcher = new Dispatcher(this);
        // Wraps the metadata provider the host holds, then installs the wrapper in its place;
        // CommandQueue.attach forwards events through getMetadata().
        metadata = new MpnMetadataProviderWrapper(host.metadataProvider);
        host.metadataProvider = metadata;
        requestHandler = new MpnRequestHandler(this);
        service = new MpnService(this);
        // The service is created and started only after every other part is set.
        service.start();
        log.info("MPN module started from " + confDir + (redirect ? ", notifications redirected" : ""));
    }

    /**
     * Must follow a successful start(), since each part is dereferenced without a null check.
     */
    public void stop() {
        // Stopping the queue first makes its retry task pass deadline 0 to process(), so it
        // applies every remaining command with no time or batch limit.
        queue.stop();
        provider.close();
        dispatcher.close();
        service.close();
        metadata.close();
        database.close();
        log.info("MPN module stopped");
    }

    public PushServer getHost() {
        return host;
    }

    public ConfigReader getSettings() {
        return settings;
    }

    public MpnDatabase getDatabase() {
        return database;
    }

    public CommandQueue getQueue() {
        return queue;
    }

    public ApnsPushProvider getProvider() {
        return provider;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public MpnMetadataProviderWrapper getMetadata() {
        return metadata;
    }

    public MpnRequestHandler getRequestHandler() {
        return requestHandler;
    }

    public MpnService getService() {
        return service;
    }

    /** Deletes the subscriptions in the background, a batch at a time. */
    public void clear(List<String> subscriptionIds) {
        // Ids are added under the list's lock, because a running task may be taking a batch from
        // the same list.
        synchronized (clearing) {
            clearing.addAll(subscriptionIds);
        }
        // An empty list never schedules a task, and the compare-and-set keeps it to one task at a
        // time. Ids added while a task is already scheduled are picked up by it, since it shares
        // the list.
        if (!subscriptionIds.isEmpty() && clearRunning.compareAndSet(false, true)) {
            // The boxed CLEAR_BATCH travels as the context's settings and is cast back to Integer
            // in clearSubscriptions.
            host.pool.schedule(new ClearSubscriptionTask(new MpnContext(this, CLEAR_BATCH), clearing));
        }
    }

    static Logger logger() {
        return log;
    }

    /**
     * Deletes a batch of the pending subscriptions, of the size the settings give.
     * @return whether none remain
     */
    static boolean clearSubscriptions(MpnManager app, List pending, Object settings)
            throws MpnDbException, MpnException, ConnectionError, DatabaseConfig {
        // Example: with 45 ids pending and a batch size of 20, successive calls delete 20, 20 and
        // 5, returning false, false and then true.
        List<String> batch;
        synchronized (pending) {
            // Copies up to the batch size from the head of the list, so the database work below
            // runs without holding the lock and clear() can keep appending meanwhile.
            batch = new ArrayList<>(pending.subList(0, Math.min((Integer) settings, pending.size())));
        }
        MpnDatabase database = app.database;
        ActiveFlagged op = database.acquire("clear subscriptions");
        try {
            // An id whose subscription is no longer found (get returns null) is skipped without
            // error.
            for (String id : batch) {
                Subscription subscription = database.get(op, Subscription.class, id);
                if (subscription != null) {
                    database.delete(op, subscription);
                }
            }
            // Renews the operation after all deletes, and release in the finally block runs
            // whether or not a delete throws.
            database.renew(op);
        } finally {
            database.release(op);
        }
        // Reached only without an exception, so on failure the whole batch stays pending for a
        // later run.
        synchronized (pending) {
            // removeAll removes every element equal to a batch id, so an id that was queued twice
            // goes in one run.
            pending.removeAll(batch);
            return pending.isEmpty();
        }
    }

    static Pool scheduler(MpnManager app) {
        return app.host.pool;
    }

    /**
     * Asks the host pool whether a ClearSubscriptionTask is still waiting in its queue.
     */
    static boolean isTaskScheduled(MpnManager app) {
        return app.host.pool.isQueued(ClearSubscriptionTask.class);
    }

    /**
     * Hands the clear task the flag it must reset so that clear() can schedule again.
     */
    static AtomicBoolean runningFlag(MpnManager app) {
        return app.clearRunning;
    }
}
