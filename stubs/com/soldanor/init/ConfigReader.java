/*
 * Stand-in for the push server kernel's configuration reader (host code, not part of the MPN
 * module). Flags are read from the JVM's system properties.
 */
package com.soldanor.init;

public class ConfigReader {

    /**
     * Reads a boolean flag: the property named by key, else the one named by alt, else def.
     */
    public static boolean getFlag(String key, String alt, boolean def) {
        if (key == null) {
            return def;
        }
        String value = System.getProperty(key);
        if (value == null && alt != null && !alt.isEmpty()) {
            value = System.getProperty(alt);
        }
        return value == null ? def : Boolean.parseBoolean(value);
    }
}
