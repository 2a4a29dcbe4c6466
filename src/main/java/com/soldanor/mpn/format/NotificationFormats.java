package com.soldanor.mpn.format;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * Reads notification formats: JSON objects.
 */
public class NotificationFormats {

    private static final ObjectMapper reader = new ObjectMapper();

    /** The format as a map; IllegalArgumentException if the text is no JSON object. */
    public static Map<String, Object> parse(String format) {
        try {
            return reader.readValue(format, new TypeReference<Map<String, Object>>() { });
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Not a JSON object: " + e.getOriginalMessage(), e);
        }
    }
}
