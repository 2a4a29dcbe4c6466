/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the configuration reader. It reads key=value lines of a file; flags come from the JVM's system
 * properties.
 */
package com.soldanor.init;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigReader {

    /** Told of what is odd but not wrong in a file. */
    public interface Listener {
        void onWarning(String message);
    }

    private final File file;
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Integer> lines = new HashMap<>();
    private int lineNumber;

    public ConfigReader(File file, Listener listener, Logger logger) throws IOException, ConfigFormatException {
        this.file = file;
        List<String> text = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < text.size(); i++) {
            String line = text.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) {
                throw new ConfigFormatException(file + ":" + (i + 1) + ": no key=value");
            }
            String key = line.substring(0, eq).trim();
            if (values.put(key, line.substring(eq + 1).trim()) != null && listener != null) {
                listener.onWarning(file + ":" + (i + 1) + ": " + key + " set again");
            }
            lines.put(key, i + 1);
        }
        if (logger != null) {
            logger.debug("Read " + file);
        }
    }

    /** Reads a boolean flag: the property named by key, else the one named by alt, else def. */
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

    /** The name of the file, for messages. */
    public String getName() {
        return file.getName();
    }

    /** The line of the key read last, for messages. */
    public int getLineNumber() {
        return lineNumber;
    }

    private String get(String key) {
        lineNumber = lines.getOrDefault(key, 0);
        return values.get(key);
    }

    /** A value that must be given. */
    public String getString(String key) throws ConfigValueException {
        String value = get(key);
        if (value == null) {
            throw new ConfigValueException(file + ": " + key + " missing");
        }
        return value;
    }

    public int getInt(String key, int def) {
        String value = get(key);
        return value == null ? def : Integer.parseInt(value);
    }

    public long getLong(String key, long def) {
        String value = get(key);
        return value == null ? def : Long.parseLong(value);
    }

    public boolean getBoolean(String key, boolean def) {
        String value = get(key);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    /** A file that must be named by the key, relative to the folder of this configuration file. */
    public File getFile(String key) throws ConfigValueException {
        File named = new File(getString(key));
        return named.isAbsolute() ? named : new File(file.getAbsoluteFile().getParentFile(), named.getPath());
    }
}
