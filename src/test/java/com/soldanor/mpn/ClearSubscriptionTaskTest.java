/*
 * Checks that clearing a device's subscriptions runs in the background until none are left and
 * then clears the manager's running flag; the tests poll the database through the fixture instead
 * of waiting on the task.
 */
package com.soldanor.mpn;

import static org.junit.Assert.assertEquals;

import com.soldanor.init.Logger;
import com.soldanor.mpn.request.Session2;
import com.soldanor.mpndb.enums.DeviceStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class ClearSubscriptionTaskTest {

    @Rule
    public ModuleFixture module = new ModuleFixture(true);

    @Test
    public void deletedDeviceLosesItsSubscriptions() throws Exception {
        String device = module.register("t1");
        module.activate(device, "item1");
        module.activate(device, "item2");

        // Scheduling a deletion is expected both to remove the two subscriptions and to suspend
        // the device.
        Session2.createDeletion(device, Logger.getLogger("test")).schedule(module.manager.getDispatcher(), null);

        ModuleFixture.await("the subscriptions are cleared", () -> subscriptions(device) == 0);
        assertEquals(DeviceStatus.Suspended, module.device(device).getStatus());
        ModuleFixture.await("the clear task is done", () -> !MpnManager.runningFlag(module.manager).get());
    }

    @Test
    public void taskRunsAgainWhileSubscriptionsRemain() throws Exception {
        String device = module.register("t1");
        List<String> pending = new ArrayList<>(Arrays.asList(module.activate(device, "item1"), module.activate(device, "item2")));
        // The flag is set before the task is run directly, so the final wait shows that the task
        // itself clears it.
        MpnManager.runningFlag(module.manager).set(true);

        new ClearSubscriptionTask(new MpnContext(module.manager, 1), pending).execute();

        ModuleFixture.await("both batches are cleared", () -> subscriptions(device) == 0 && pending.isEmpty());
        ModuleFixture.await("the clear task is done", () -> !MpnManager.runningFlag(module.manager).get());
    }

    /**
     * Wraps checked exceptions in AssertionError so that the count can be read inside a
     * BooleanSupplier lambda.
     */
    private int subscriptions(String device) {
        try {
            return module.subscriptions(device).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
