/*
 * Checks that a ResponseListener attached to an APNs send reports the outcome to the operation's
 * watcher: success when a mock APNs server accepts the notification and failure when it rejects
 * it. Each test starts the server on a free local port with test certificates and a client that
 * trusts them, and closes both afterwards.
 */
package com.soldanor.mpn.apns;

import static org.junit.Assert.assertEquals;

import com.soldanor.mpn.ModuleFixture;
import com.turo.pushy.apns.ApnsClient;
import com.turo.pushy.apns.ApnsClientBuilder;
import com.turo.pushy.apns.ApnsPushNotification;
import com.turo.pushy.apns.auth.ApnsSigningKey;
import com.turo.pushy.apns.server.MockApnsServer;
import com.turo.pushy.apns.server.MockApnsServerBuilder;
import com.turo.pushy.apns.server.RejectedNotificationException;
import com.turo.pushy.apns.server.RejectionReason;
import com.turo.pushy.apns.util.SimpleApnsPushNotification;

import java.io.File;
import java.net.ServerSocket;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ResponseListenerTest {

    private static final File DATA = new File("src/test/data");

    @Rule
    public ModuleFixture module = new ModuleFixture(false);

    /**
     * Volatile because the mock server reads it on its own threads while the test sets it.
     */
    private volatile boolean reject;
    private MockApnsServer server;
    private ApnsClient client;

    @Before
    public void start() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port, which is then released for the server
        // to take.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new MockApnsServerBuilder()
                .setServerCredentials(new File(DATA, "apns-server.pem"), new File(DATA, "apns-server.key"), null)
                .setHandlerFactory(session -> (headers, payload) -> {
                    // Throwing RejectedNotificationException makes the mock server answer with
                    // that rejection reason instead of accepting the notification.
                    if (reject) {
                        throw new RejectedNotificationException(RejectionReason.BAD_DEVICE_TOKEN);
                    }
                })
                .build();
        server.start(port).await();
        // A fresh 256-bit EC key pair is generated on each run to build the client's signing key.
        KeyPairGenerator keys = KeyPairGenerator.getInstance("EC");
        keys.initialize(256);
        client = new ApnsClientBuilder()
                .setApnsServer("127.0.0.1", port)
                .setTrustedServerCertificateChain(new File(DATA, "apns-server.pem"))
                .setSigningKey(new ApnsSigningKey("KEY0000001", "TEAM000001", (ECPrivateKey) keys.generateKeyPair().getPrivate()))
                .build();
    }

    @After
    public void stop() throws Exception {
        // The client closes before the server, and each close is awaited, so the port and threads
        // are freed before the next test.
        client.close().await();
        server.shutdown().await();
    }

    @Test
    public void acceptedNotificationCompletesAndRejectedOneFails() throws Exception {
        assertEquals("success", send());
        reject = true;
        assertEquals("failure", send());
    }

    private String send() throws Exception {
        BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        Operation op = new Operation(module.manager.getQueue());
        op.topic = "app";
        op.deviceToken = "0123456789abcdef";
        // The watcher is registered before the send, so the response cannot arrive without being
        // observed.
        module.manager.getQueue().watch(op, new OperationListener() {
            @Override
            public void onSuccess(Operation done) {
                outcome.add("success");
            }

            @Override
            public void onFailure(Operation done, Throwable t) {
                outcome.add("failure");
            }
        });
        ApnsPushNotification notification = new SimpleApnsPushNotification(op.deviceToken, op.topic, "{\"aps\":{}}");
        client.sendNotification(notification).addListener(new ResponseListener(module.manager.getProvider(), op));
        // Returns null after 20 seconds without an outcome, which then fails the assertEquals.
        return outcome.poll(20, TimeUnit.SECONDS);
    }
}
