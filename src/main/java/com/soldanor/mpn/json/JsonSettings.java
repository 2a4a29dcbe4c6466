package com.soldanor.mpn.json;

/**
 * Settings of the JSON writer: full output (every element, every field, the package filter on).
 */
public class JsonSettings {

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isDisabled() {
        return false;
    }
}
