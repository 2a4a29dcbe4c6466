/*
 * Checks that JsonSerializer turns payload maps, subscriptions and plain objects into JSON text.
 * Each output string is parsed back with Jackson and compared as a tree, so spacing and key order
 * do not matter. Inputs use LinkedHashMap so the maps iterate in a known order.
 */
package com.soldanor.mpn.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.soldanor.mpndb.beans.Subscription;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class JsonSerializerTest {

    /**
     * Used only to parse expected and actual text; JsonNode equality compares object members as
     * maps, so two objects with the same members in another order are still equal.
     */
    private final ObjectMapper reader = new ObjectMapper();

    @Test
    public void nestedPayloadMapBecomesJsonObject() throws Exception {
        Map<String, Object> aps = new LinkedHashMap<>();
        aps.put("alert", "hi");
        aps.put("badge", 3);
        // Arrays.asList accepts a null element, and the expected array holds a JSON null in that
        // place, so a null list entry is written rather than dropped.
        aps.put("tags", Arrays.asList("a", null));
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("aps", aps);

        JsonNode json = reader.readTree(JsonSerializer.mapToJson(payload));

        assertEquals(reader.readTree("{\"aps\":{\"alert\":\"hi\",\"badge\":3,\"tags\":[\"a\",null]}}"), json);
    }

    @Test
    public void subscriptionsAreKeyedByIdAndNestedOnesWrittenAsTheirId() throws Exception {
        Subscription subscription = new Subscription();
        set(subscription, "subscriptionId", "S1");
        set(subscription, "fields", Arrays.asList("price", "volume"));
        Map<String, Subscription> byId = new LinkedHashMap<>();
        byId.put("S1", subscription);
        Map<String, Object> holder = new LinkedHashMap<>();
        holder.put("subscription", subscription);

        // The same subscription is written three ways: under its map key as a full object, as an
        // element of a one-item array, and inside a plain map as its id text "S1".
        JsonNode map = reader.readTree(JsonSerializer.subscriptionMapToJson(byId));
        JsonNode list = reader.readTree(JsonSerializer.subscriptionListToJson(Arrays.asList(subscription)));
        JsonNode nested = reader.readTree(JsonSerializer.mapToJson(holder));

        assertTrue(map.get("S1").isObject());
        assertEquals(1, list.size());
        assertTrue(list.get(0).isObject());
        assertEquals("S1", nested.get("subscription").asText());
    }

    @Test
    public void primitiveBeanFieldsAreWritten() throws Exception {
        Map<String, Object> holder = new LinkedHashMap<>();
        holder.put("counter", new Counter());

        // Counter has no getters, so the expected {"count":2,"on":true} shows the serializer reads
        // the fields of a private nested class directly.
        JsonNode json = reader.readTree(JsonSerializer.mapToJson(holder));

        assertEquals(reader.readTree("{\"counter\":{\"count\":2,\"on\":true}}"), json);
    }

    private static class Counter {
        int count = 2;
        boolean on = true;
    }

    /**
     * getDeclaredField finds only fields declared on the bean's own class, not inherited ones.
     */
    private static void set(Object bean, String name, Object value) throws Exception {
        Field field = bean.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(bean, value);
    }
}
