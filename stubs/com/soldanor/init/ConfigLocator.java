/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * finds a configuration file in the server's configuration folder.
 */
package com.soldanor.init;

import java.io.File;

public class ConfigLocator {

    /** The server's configuration folder, set by the host at start. */
    public static volatile File configDir = new File(".");

    /** The named file of the configuration folder, or def if no name is given. */
    public static File find(String name, File def) {
        return name == null ? def : new File(configDir, name);
    }
}
