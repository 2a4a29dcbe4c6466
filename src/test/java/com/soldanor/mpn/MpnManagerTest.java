/*
 * Checks the manager's life cycle: starting from conf/ registers an application with the provider
 * and stopping closes the database, while a folder without a database configuration fails with
 * MpnDbException.
 */
package com.soldanor.mpn;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldanor.host.PushServer;
import com.soldanor.mpndb.DatabaseConfig;
import com.soldanor.mpndb.MpnDbException;

import java.io.File;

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
            // The stopped manager's database refuses a new operation with DatabaseConfig, which is
            // thrown before any session is opened.
            manager.getDatabase().acquire("after stop");
            fail("the database must be closed");
        } catch (DatabaseConfig expected) {
        }
    }

    @Test
    public void missingDatabaseConfigFails() throws Exception {
        PushServer host = new PushServer();
        try {
            // The temporary folder is empty, so no hibernate.cfg.xml is found there.
            new MpnManager(folder.getRoot(), host).start();
            fail("a folder without a database configuration must fail");
        } catch (MpnDbException expected) {
        } finally {
            host.shutdown();
        }
    }
}
