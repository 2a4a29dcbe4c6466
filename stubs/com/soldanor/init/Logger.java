/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a named logger that prints to standard error.
 */
package com.soldanor.init;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {

    public enum Level { TRACE, DEBUG, INFO, WARN, ERROR, SEVERE, FATAL }

    /** The lowest level printed, from the system property mpn.log.level (default WARN). */
    public static volatile Level threshold = Level.valueOf(System.getProperty("mpn.log.level", "WARN"));

    private static final Map<String, Logger> loggers = new ConcurrentHashMap<>();

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        return loggers.computeIfAbsent(name == null ? "" : name, Logger::new);
    }

    public Logger getChild(String child) {
        return getLogger(name + "." + child);
    }

    public boolean isEnabled(Level level) {
        return level.compareTo(threshold) >= 0;
    }

    private void log(Level level, String message, Throwable error) {
        if (isEnabled(level)) {
            System.err.println(level + " [" + name + "] " + message
                    + (error != null && level.compareTo(Level.ERROR) < 0 ? ": " + error : ""));
            if (error != null && level.compareTo(Level.ERROR) >= 0) {
                error.printStackTrace();
            }
        }
    }

    public boolean isDebugEnabled() { return isEnabled(Level.DEBUG); }
    public boolean isInfoEnabled() { return isEnabled(Level.INFO); }
    public boolean isErrorEnabled() { return isEnabled(Level.ERROR); }

    public void trace(String message) { log(Level.TRACE, message, null); }
    public void debug(String message) { log(Level.DEBUG, message, null); }
    public void debug(String message, Throwable error) { log(Level.DEBUG, message, error); }
    public void debugError(String message, Throwable error) { debug(message, error); }
    public void info(String message) { log(Level.INFO, message, null); }
    public void warn(String message) { log(Level.WARN, message, null); }
    public void warn(String message, Throwable error) { log(Level.WARN, message, error); }
    public void error(String message) { log(Level.ERROR, message, null); }
    public void error(String message, Throwable error) { log(Level.ERROR, message, error); }
    public void severe(String message, Throwable error) { log(Level.SEVERE, message, error); }
    public void fatal(String message) { log(Level.FATAL, message, null); }
    public void fatal(String message, Throwable error) { log(Level.FATAL, message, error); }
}
