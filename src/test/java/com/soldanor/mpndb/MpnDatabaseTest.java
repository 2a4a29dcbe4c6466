/*
 * Loads MpnDatabase through MpndbConfig from a folder of mapping XML files and checks its
 * operation cycle. The cycle is: acquire a named operation, store or read, then renew or abort,
 * then release. Reads use a separate operation from writes, so they only see what an earlier
 * operation renewed.
 */
package com.soldanor.mpndb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldanor.mpndb.beans.Device;
import com.soldanor.mpndb.beans.Subscription;
import com.soldanor.mpndb.enums.PlatformType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MpnDatabaseTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MpndbConfig config = new MpndbConfig();
    /**
     * Closed after each test if loading succeeded. The third test closes and nulls it itself, so
     * it is not closed twice.
     */
    private MpnDatabase database;

    @After
    public void close() {
        if (database != null) {
            database.close();
        }
    }

    @Test
    public void committedDeviceAndSubscriptionsReadBack() throws Exception {
        database = config.load(new File("conf"));
        ActiveFlagged op = database.acquire("write");
        Device device = new Device("D1", PlatformType.Apple, "app", "token");
        database.store(op, device);
        database.store(op, new Subscription("S1", device, "DEFAULT", "item1", "price", Arrays.asList("price"), "{}", null));
        database.store(op, new Subscription("S2", device, "DEFAULT", "item2", "price volume",
                Arrays.asList("price", "volume"), "{}", null));
        // Renew comes before release and makes both subscriptions visible to the later read. The
        // next test shows that abort instead discards the stored device.
        database.renew(op);
        database.release(op);

        ActiveFlagged read = database.acquire("read");
        List<Subscription> subscriptions = database.listSubscriptions(read, "D1");
        database.release(read);

        // The subscription's device comes back with its token, and get(1) is expected to be S2, so
        // these checks rely on the order of storing.
        assertEquals(2, subscriptions.size());
        assertEquals("token", subscriptions.get(0).getDevice().getDeviceToken());
        assertEquals(Arrays.asList("price", "volume"), subscriptions.get(1).getFields());
    }

    @Test
    public void abortedOperationLeavesNothing() throws Exception {
        database = config.load(new File("conf"));
        ActiveFlagged op = database.acquire("write");
        database.store(op, new Device("D1", PlatformType.Apple, "app", "token"));
        database.abort(op);
        database.release(op);

        ActiveFlagged read = database.acquire("read");
        assertNull(database.get(read, Device.class, "D1"));
        database.release(read);
    }

    @Test
    public void mappingPathsResolveAgainstTheConfigFolder() throws Exception {
        File moved = folder.newFolder("elsewhere");
        // Only the .xml files are copied from conf to a temporary folder. Loading from there shows
        // that mapping paths resolve against the given folder rather than the working directory.
        for (File file : new File("conf").listFiles((dir, name) -> name.endsWith(".xml"))) {
            Files.copy(file.toPath(), new File(moved, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        database = config.load(moved);
        database.close();
        database = null;

        // Deleting one mapping file from the moved folder must make the next load throw
        // MpnDbException. The empty catch is the expected outcome.
        assertTrue(new File(moved, "Subscription.hbm.xml").delete());
        try {
            config.load(moved);
            fail("a missing mapping file must fail");
        } catch (MpnDbException expected) {
        }
    }
}
