/*
 * Runs MPN requests as console lines ("mpn register ...", "update item1 price=5") through
 * ModuleFixture and checks stored devices and subscriptions, sent notifications and answers. call
 * returns the whole answer line, such as "modify: ERROR UNKNOWN_SUBSCRIPTION ...", and result
 * returns only the value, such as a device or subscription id. Most tests first register a device
 * for token t1 and activate one or two subscriptions, then check one request. Errors are checked
 * by the prefix "<request>: ERROR <code>", so the message text after the code may change freely.
 */
package com.soldanor.mpn.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldanor.mpn.ModuleFixture;
import com.soldanor.mpndb.beans.Subscription;
import com.soldanor.mpndb.enums.DeviceStatus;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class MpnRequestHandlerTest {

    /**
     * As a JUnit rule, a new fixture built with true wraps each test. The one built with false at
     * the next try is not a rule, so it is started by hand and closed by try-with-resources.
     */
    @Rule
    public ModuleFixture module = new ModuleFixture(true);

    @Test
    public void registerIsAcceptedWithRedirectAndRefusedWithout() throws Exception {
        String device = module.register("t1");
        assertEquals("t1", module.device(device).getDeviceToken());

        try (ModuleFixture refusing = new ModuleFixture(false).start()) {
            // A fixture built with false refuses the same register request that the rule's fixture
            // accepts.
            assertTrue(refusing.call("mpn register platform=Apple app=app token=t1").startsWith("register: ERROR UNKNOWN_APPLICATION"));
        }
    }

    @Test
    public void registerWithChangedTokenMovesSubscriptions() throws Exception {
        String old = module.register("t1");
        String subscription = module.activate(old, "item1");

        // Giving the old token t1 with newToken t2 yields a new device id. The old device is
        // removed, and its subscription keeps its id but now points to a device whose token is t2.
        String device = module.result("mpn register platform=Apple app=app token=t1 newToken=t2");

        assertNotEquals(old, device);
        assertNull(module.device(old));
        assertEquals(subscription, module.subscriptions(device).get(0).getSubscriptionId());
        assertEquals("t2", module.subscriptions(device).get(0).getDevice().getDeviceToken());
    }

    @Test
    public void activateStoresSubscriptionAndCoalescingReusesIt() throws Exception {
        String device = module.register("t1");
        String subscription = module.activate(device, "item1");

        Subscription stored = module.subscriptions(device).get(0);
        assertEquals(subscription, stored.getSubscriptionId());
        assertEquals("item1", stored.getGroupId());
        assertEquals(Arrays.asList("price"), stored.getFields());
        // The format stored by module.activate for item1 is the alert "item1 changed".
        assertEquals("{\"aps\":{\"alert\":\"item1 changed\"}}", stored.getNotificationFormat());

        // With coalescing=true and the same item and schema, the existing subscription id comes
        // back and no second subscription is created. Its format is replaced by the new one
        // ("again").
        assertEquals(subscription, module.result("mpn activate device=" + device
                + " item=item1 schema=price coalescing=true format='{\"aps\":{\"alert\":\"again\"}}'"));
        assertEquals(1, module.subscriptions(device).size());
        assertEquals("{\"aps\":{\"alert\":\"again\"}}", module.subscriptions(device).get(0).getNotificationFormat());
    }

    @Test
    public void modifyChangesFormat() throws Exception {
        String device = module.register("t1");
        String subscription = module.activate(device, "item1");

        assertEquals(subscription, module.result("mpn modify device=" + device + " sub=" + subscription
                + " format='{\"aps\":{\"alert\":\"new ${1}\"}}'"));
        module.call("update item1 price=5");
        assertEquals(Arrays.asList("notification to t1 (app): {\"aps\":{\"alert\":\"new 5\"}}"), module.notifications);
        assertTrue(module.call("mpn modify device=" + device + " sub=none format='{\"a\":\"${1}\"}'")
                .startsWith("modify: ERROR UNKNOWN_SUBSCRIPTION"));
    }

    @Test
    public void inquireListsSubscriptionsOfAStatus() throws Exception {
        String device = module.register("t1");
        String first = module.activate(device, "item1");
        String second = module.activate(device, "item2");

        // The inquire answer is ids separated by single spaces. The order is not asserted, so the
        // check uses contains.
        List<String> listed = Arrays.asList(module.result("mpn inquire device=" + device).split(" "));
        assertEquals(2, listed.size());
        assertTrue(listed.contains(first) && listed.contains(second));
        // The new subscriptions are not TRIGGERED, so the filtered inquire answers with an empty
        // string.
        assertEquals("", module.result("mpn inquire device=" + device + " status=TRIGGERED"));
    }

    @Test
    public void deactivateRemovesTheNamedSubscription() throws Exception {
        String device = module.register("t1");
        String first = module.activate(device, "item1");
        String second = module.activate(device, "item2");

        // Deactivate answers with the id it removed and leaves the other subscription in place.
        assertEquals(first, module.result("mpn deactivate device=" + device + " sub=" + first));
        assertEquals(1, module.subscriptions(device).size());
        assertEquals(second, module.subscriptions(device).get(0).getSubscriptionId());
    }

    @Test
    public void suspendedDeviceTakesNoSubscription() throws Exception {
        String device = module.register("t1");

        // Suspend answers with the device id. Registering the same token again returns the same id
        // and sets the status back to Active.
        assertEquals(device, module.result("mpn suspend device=" + device));
        assertEquals(DeviceStatus.Suspended, module.device(device).getStatus());
        assertTrue(module.call("mpn activate device=" + device + " item=item1 schema=price format='{\"a\":1}'")
                .startsWith("activate: ERROR DEVICE_SUSPENDED"));
        assertEquals(device, module.register("t1"));
        assertEquals(DeviceStatus.Active, module.device(device).getStatus());
    }

    @Test
    public void resetSetsTheBadgeBack() throws Exception {
        String device = module.register("t1");
        module.activate(device, "item1");
        // One update of a subscribed item raises the badge from 0 to 1. Reset answers with the
        // device id and sets the badge back to 0.
        module.call("update item1 price=1");
        assertEquals(1, module.device(device).getBadge());

        assertEquals(device, module.result("mpn reset device=" + device));
        assertEquals(0, module.device(device).getBadge());
    }

    @Test
    public void factoryRefusesBadParameters() throws Exception {
        String device = module.register("t1");
        // A 161-character token is refused, and so is a schema made of its first 65 characters.
        // The exact limits are not tested here.
        char[] longToken = new char[161];
        Arrays.fill(longToken, 'a');

        assertTrue(module.call("mpn register platform=Apple app=app token=" + new String(longToken))
                .startsWith("register: ERROR PROPERTY_TOO_LONG"));
        assertTrue(module.call("mpn activate device=" + device + " item=item1 schema=" + new String(longToken, 0, 65)
                + " format='{\"a\":1}'").startsWith("activate: ERROR PROPERTY_TOO_LONG"));
        // Giving both sub and coalescing is refused, as are inquiring with both sub and status, an
        // unknown status (GONE), a register without a token, an empty trigger and an empty format
        // object. Other platforms fail as INVALID_PLATFORM. A placeholder naming a field
        // (${price}) instead of its position ends as INTERNAL_ERROR.
        assertTrue(module.call("mpn activate device=" + device + " item=item1 schema=price sub=s1 coalescing=true"
                + " format='{\"a\":1}'").startsWith("activate: ERROR BAD_REQUEST"));
        assertTrue(module.call("mpn inquire device=" + device + " sub=s1 status=ACTIVE").startsWith("inquire: ERROR BAD_REQUEST"));
        assertTrue(module.call("mpn deactivate device=" + device + " status=GONE").startsWith("deactivate: ERROR BAD_REQUEST"));
        assertTrue(module.call("mpn register platform=Android app=app token=t1").startsWith("register: ERROR INVALID_PLATFORM"));
        assertTrue(module.call("mpn register platform=Apple app=app").startsWith("register: ERROR BAD_REQUEST"));
        assertTrue(module.call("mpn activate device=" + device + " item=item1 schema=price format='{\"a\":\"${price}\"}'")
                .startsWith("activate: ERROR INTERNAL_ERROR"));
        assertTrue(module.call("mpn activate device=" + device + " item=item1 schema=price trigger= format='{\"a\":1}'")
                .startsWith("activate: ERROR INVALID_TRIGGER"));
        assertTrue(module.call("mpn activate device=" + device + " item=item1 schema=price format='{}'")
                .startsWith("activate: ERROR INVALID_FORMAT"));
    }
}
