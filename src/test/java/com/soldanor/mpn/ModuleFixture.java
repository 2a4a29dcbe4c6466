/*
 * Starts the MPN module for a test in a temporary folder that holds a copy of the database mapping
 * and configuration plus a settings file, and drives it through a ConsoleHost whose printed lines
 * are queued. Tests run console lines and read back the answers, read beans straight from the
 * database, and poll for conditions. As a JUnit rule it starts before each test and stops after
 * it; close can also be called directly.
 */
package com.soldanor.mpn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.soldanor.host.ConsoleHost;
import com.soldanor.host.PushServer;
import com.soldanor.mpndb.ActiveFlagged;
import com.soldanor.mpndb.MpnDatabase;
import com.soldanor.mpndb.beans.Device;
import com.soldanor.mpndb.beans.Subscription;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * The MPN module started in a console host from a copy of conf/ in a folder of its own, for tests;
 * as a rule, it is started before each test and stopped after it.
 */
public class ModuleFixture extends ExternalResource implements AutoCloseable {

    /**
     * Written to the settings file as the redirect setting before the manager is created.
     */
    private final boolean redirect;
    private final TemporaryFolder folder = new TemporaryFolder();
    public final PushServer host = new PushServer();
    public MpnManager manager;
    /**
     * Console output, one entry for each printed line without its newline, consumed by call.
     */
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();
    /** The notifications that the server prints. */
    public final List<String> notifications = new CopyOnWriteArrayList<>();
    private ConsoleHost console;

    public ModuleFixture(boolean redirect) {
        this.redirect = redirect;
    }

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        close();
    }

    public ModuleFixture start() throws Exception {
        folder.create();
        File dir = folder.getRoot();
        copyDatabaseConfig(dir);
        Files.write(new File(dir, MpnManager.SETTINGS_FILE).toPath(),
                (MpnManager.REDIRECT_SETTING + "=" + redirect + "\n").getBytes(StandardCharsets.UTF_8));
        // Hooked before the manager is created and started, so notifications printed while it
        // starts are caught too.
        host.notificationLog = notifications::add;
        manager = new MpnManager(dir, host);
        manager.start();
        console = new ConsoleHost(host, manager, new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                if (b == '\n') {
                    output.add(line.toString(StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
        return this;
    }

    /** Copies the database configuration of conf/, with a database of the folder's own. */
    public static void copyDatabaseConfig(File folder) throws Exception {
        for (String name : new String[] { "Device.hbm.xml", "Subscription.hbm.xml" }) {
            Files.copy(new File("conf", name).toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String config = new String(Files.readAllBytes(new File("conf", MpnDatabase.CONFIG_FILE).toPath()), StandardCharsets.UTF_8);
        // Renaming the in-memory H2 database after the folder gives each fixture a database of its
        // own, so tests do not see one another's rows.
        Files.write(new File(folder, MpnDatabase.CONFIG_FILE).toPath(),
                config.replace("jdbc:h2:mem:mpn", "jdbc:h2:mem:" + folder.getName()).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs a console line as the console does, until its work is done, and returns the answer it prints. */
    public String call(String line) throws InterruptedException {
        // Waiting for the host to go idle first lets the answer be printed before the 10-second
        // poll; a missing answer fails the test.
        console.execute(line);
        host.awaitIdle();
        String answer = output.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer to " + line, answer);
        return answer;
    }

    /** The answer to a console line, without the command name. */
    public String result(String line) throws InterruptedException {
        String answer = call(line);
        // Keeps what follows the first ": ", so an answer such as "x: 42" gives "42".
        return answer.substring(answer.indexOf(": ") + 2);
    }

    public String register(String token) throws InterruptedException {
        return result("mpn register platform=Apple app=app token=" + token);
    }

    /**
     * Returns the subscription id taken from the answer; the format's alert names the item, as in
     * "item1 changed".
     */
    public String activate(String device, String item) throws InterruptedException {
        return result("mpn activate device=" + device + " item=" + item
                + " schema=price format='{\"aps\":{\"alert\":\"" + item + " changed\"}}'");
    }

    /**
     * Each read opens an operation of its own and releases it in finally; because it is never
     * committed, release rolls its transaction back.
     */
    public Device device(String deviceId) throws Exception {
        MpnDatabase database = manager.getDatabase();
        ActiveFlagged op = database.acquire("test");
        try {
            return database.get(op, Device.class, deviceId);
        } finally {
            database.release(op);
        }
    }

    public List<Subscription> subscriptions(String deviceId) throws Exception {
        MpnDatabase database = manager.getDatabase();
        ActiveFlagged op = database.acquire("test");
        try {
            return database.listSubscriptions(op, deviceId);
        } finally {
            database.release(op);
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds and fails with the awaited condition's
        // description once the time runs out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        // The manager stops before the host shuts down, and the folder goes last, once nothing
        // uses its files.
        manager.stop();
        host.shutdown();
        folder.delete();
    }
}
