package com.soldanor.mpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldanor.host.PushServer;
import com.soldanor.mpndb.DatabaseConfig;
import com.soldanor.mpndb.MpnDbException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MpnManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startsFromConfAndStopsCleanly() throws Exception {
        PushServer host = new PushServer();
        MpnManager manager = new MpnManager(new File("conf"), host);
        manager.start();
        assertTrue(manager.getProvider().isRegistered("any.app"));
        manager.stop();
        host.shutdown();
        try {
            manager.getDatabase().acquire("after stop");
            fail("the database must be closed");
        } catch (DatabaseConfig expected) {
        }
    }

    @Test
    public void withoutRedirectNoApplicationIsRegistered() throws Exception {
        try (ModuleFixture module = new ModuleFixture(false).start()) {
            assertFalse(module.manager.getProvider().isRegistered("any.app"));
        }
    }

    @Test
    public void missingDatabaseConfigFailsWithLogLine() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        PushServer host = new PushServer();
        try {
            new MpnManager(folder.getRoot(), host).start();
            fail("a folder without a database configuration must fail");
        } catch (MpnDbException expected) {
        } finally {
            System.setErr(err);
            host.shutdown();
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("Cannot open the MPN database"));
    }
}
