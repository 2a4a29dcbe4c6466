/*
 * Feeds device and subscription events to MpnMetadataProviderWrapper and inspects its per-key
 * entries and timer. A registered key with no subscription waits on an expiry task and is removed
 * when that task runs. Activating a subscription cancels the expiry, and the key then goes only
 * when its last subscription is deactivated.
 */
package com.soldanor.mpn.status_adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldanor.metadata.provider.MetadataProvider;
import com.soldanor.mpn.MpnStatusEvent;

import org.junit.After;
import org.junit.Test;

public class TimedKeyEntryTest {

    private final MpnMetadataProviderWrapper wrapper = new MpnMetadataProviderWrapper(new MetadataProvider());

    @After
    public void close() {
        // Closes the wrapper after each test, including a failing one.
        wrapper.close();
    }

    @Test
    public void unsubscribedKeyExpiresAndSubscribedOneStaysUntilItsLastSubscriptionGoes() {
        wrapper.onEvent(MpnStatusEvent.DEVICE_REGISTERED, "idle", null);
        wrapper.onEvent(MpnStatusEvent.DEVICE_REGISTERED, "used", null);
        wrapper.onEvent(MpnStatusEvent.SUBSCRIPTION_ACTIVATED, "used", "s1");
        wrapper.onEvent(MpnStatusEvent.SUBSCRIPTION_ACTIVATED, "used", "s2");

        // purge removes cancelled tasks from the timer and returns how many there were. 1 means
        // only the "used" key's expiry was cancelled, while "idle" still waits.
        assertEquals("the expiry of the used key is cancelled", 1, MpnMetadataProviderWrapper.getTimer(wrapper).purge());
        TimedKeyEntry idle = MpnMetadataProviderWrapper.getKeyEntries(wrapper).get("idle");
        // The expiry task is run directly on the caller's thread instead of waiting for the timer.
        new ExpiryTask(idle, wrapper, "idle").run();
        assertFalse(MpnMetadataProviderWrapper.getKeyEntries(wrapper).containsKey("idle"));
        assertTrue(MpnMetadataProviderWrapper.getKeyEntries(wrapper).containsKey("used"));

        // With s1 gone the key stays, because s2 remains. Removing s2, the last subscription,
        // removes the key at once.
        wrapper.onEvent(MpnStatusEvent.SUBSCRIPTION_DEACTIVATED, "used", "s1");
        assertTrue(MpnMetadataProviderWrapper.getKeyEntries(wrapper).containsKey("used"));
        wrapper.onEvent(MpnStatusEvent.SUBSCRIPTION_DEACTIVATED, "used", "s2");
        assertFalse(MpnMetadataProviderWrapper.getKeyEntries(wrapper).containsKey("used"));
    }
}
