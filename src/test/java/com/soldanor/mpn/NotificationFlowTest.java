/*
 * Drives the module end to end through console lines: updates of subscribed items must produce
 * formatted notifications, a trigger must fire once, deactivation must drop the item subscription,
 * and the retry task must drain the command queue.
 */
package com.soldanor.mpn;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

public class NotificationFlowTest {

    @Rule
    public ModuleFixture module = new ModuleFixture(true);

    @Test
    public void updateOfSubscribedItemSendsPayloadOfTheFormatWithItsValuesAndCountsTheBadge() throws Exception {
        String device = module.register("t1");
        // With ten fields, ${10} stands for the tenth field, last, not ${1} followed by 0, so the
        // update below yields "Price 10" and "200 end".
        module.result("mpn activate device=" + device + " item=item1 schema=price,volume,f3,f4,f5,f6,f7,f8,f9,last"
                + " format='{\"aps\":{\"alert\":\"Price ${1}\",\"badge\":2},\"kind\":\"${2} ${10}\"}'");

        assertEquals("update item1: 1 session(s)", module.call("update item1 price=10 volume=200 last=end"));

        assertEquals(1, module.notifications.size());
        String line = module.notifications.get(0);
        assertEquals("notification to t1 (app): ", line.substring(0, line.indexOf('{')));
        ObjectMapper json = new ObjectMapper();
        // Comparing parsed trees makes the check independent of the key order in the payload.
        assertEquals(json.readTree("{\"aps\":{\"alert\":\"Price 10\",\"badge\":2},\"kind\":\"200 end\"}"),
                json.readTree(line.substring(line.indexOf('{'))));
        // The device badge counts one notification, while the format's own badge value of 2 is
        // sent unchanged.
        assertEquals(1, module.device(device).getBadge());
    }

    @Test
    public void triggerSendsOnceWhenItHoldsAndMarksTheSubscriptionTriggered() throws Exception {
        String device = module.register("t1");
        module.result("mpn activate device=" + device + " item=stock1 schema=last sub=s1"
                + " format='{\"aps\":{\"alert\":\"Crossed ${1}\"}}' trigger='${1} > 10'");

        // 5 does not satisfy '${1} > 10', so nothing is sent; 12 does, and 13 then sends nothing
        // more because the subscription is TRIGGERED.
        module.call("update stock1 last=5");
        assertEquals(0, module.notifications.size());
        module.call("update stock1 last=12");
        assertEquals(Arrays.asList("notification to t1 (app): {\"aps\":{\"alert\":\"Crossed 12\"}}"), module.notifications);
        assertEquals("s1", module.result("mpn inquire device=" + device + " status=TRIGGERED"));
        module.call("update stock1 last=13");
        assertEquals(1, module.notifications.size());
    }

    @Test
    public void itemNoSubscriptionNeedsIsUnsubscribed() throws Exception {
        String device = module.register("t1");
        String subscription = module.activate(device, "item1");

        module.result("mpn deactivate device=" + device + " sub=" + subscription);

        // Unsubscription happens in the background, so the test polls until an update of item1
        // reaches no one.
        ModuleFixture.await("item1 is unsubscribed", () -> module.host.items.update("item1", Map.of()) == 0);
    }

    @Test
    public void retryTaskReschedulesUntilTheQueueIsEmpty() throws Exception {
        CommandQueue queue = module.manager.getQueue();
        CommandQueue.runningFlag(queue).set(true);
        // BATCH + 1 commands, for example 11 with a batch of 10, leave work after the first batch,
        // so the task has to reschedule itself.
        for (int i = 0; i <= CommandQueue.BATCH; i++) {
            queue.enqueue(new RefreshCommand("device", "subscription" + i));
        }

        new MpnRetryTask(new QueueProcessor(queue, module.manager.getService())).runTask();

        ModuleFixture.await("the queue is empty and the task done",
                () -> queue.commands.isEmpty() && !CommandQueue.runningFlag(queue).get());
    }
}
