/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the server context the MPN module runs in: its threads, scheduler and
 * pool, item source, metadata provider and internal sessions, and the log of the notifications
 * that the module hands to it instead of sending them.
 */
package com.soldanor.host;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import com.soldanor.core.client.ClientListener;
import com.soldanor.core.session.Connection;
import com.soldanor.core.session.SessionCapabilities;
import com.soldanor.handler.SessionListener;
import com.soldanor.init.Logger;
import com.soldanor.metadata.provider.MetadataProvider;
import com.soldanor.net.push.ClientSession;
import com.soldanor.pool.core.Pool;
import com.soldanor.push.session.SessionType;
import com.soldanor.scheduling.tasks.Scheduler;

public class PushServer {

    private static final Logger log = Logger.getLogger("host");

    public final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
    public final Scheduler scheduler = new Scheduler(executor);
    public final Pool pool = new Pool(executor);
    public final ItemSource items = new ItemSource();
    public volatile MetadataProvider metadataProvider = new MetadataProvider();
    public final ClientListener clientListener = new ClientListener() {
    };

    /** Where each notification handed to the server goes, one line each. */
    public volatile Consumer<String> notificationLog = line -> { };

    private final AtomicLong sessionIds = new AtomicLong();

    public ClientSession openSession(Connection connection, SessionCapabilities capabilities, SessionType type,
            SessionListener listener) {
        ClientSession session = new ClientSession(sessionIds.incrementAndGet(), connection, capabilities, type,
                listener, items, executor);
        log.info("Opened " + (type.isInternal() ? "internal " : "") + "session " + session.getId() + " ("
                + connection.getProtocol().getName() + ")");
        return session;
    }

    public void record(String topic, String deviceToken, String payload) {
        String line = "notification to " + deviceToken + " (" + topic + "): " + payload;
        notificationLog.accept(line);
    }

    /** Waits until the server's threads have had nothing to run for a while: the work in hand is done. */
    public void awaitIdle() throws InterruptedException {
        for (int quiet = 0; quiet < 3; ) {
            Thread.sleep(10);
            quiet = executor.getActiveCount() == 0 && executor.getQueue().isEmpty() ? quiet + 1 : 0;
        }
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
