package com.soldanor.mpn.format.payload;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An APNs payload: its content is the "aps" dictionary, whose "badge" is a number, or a text
 * that names how the server sets it.
 */
public class PayloadFields {

    private final Map<String, Object> map;

    public PayloadFields(Map<String, Object> map) {
        this.map = new LinkedHashMap<>(map);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getContent() {
        Object aps = map.get("aps");
        return aps instanceof Map ? new LinkedHashMap<>((Map<String, Object>) aps) : new LinkedHashMap<>();
    }

    public void setContent(Map<String, Object> content) {
        map.put("aps", content);
    }

    /** The badge mode, if the badge is given as a text. */
    public String getMode() {
        Object badge = getContent().get("badge");
        return badge instanceof String ? (String) badge : null;
    }

    /** The badge; NumberFormatException if it is a text that is no number. */
    public Integer getBadge() {
        Object badge = getContent().get("badge");
        if (badge == null) {
            return null;
        }
        return badge instanceof Number ? ((Number) badge).intValue() : Integer.valueOf(badge.toString());
    }

    /** Sets the badge; null removes it. */
    public void setBadge(Integer badge) {
        Map<String, Object> content = getContent();
        if (badge == null) {
            content.remove("badge");
        } else {
            content.put("badge", badge);
        }
        setContent(content);
    }

    public Map<String, Object> toMap() {
        return map;
    }
}
