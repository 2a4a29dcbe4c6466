/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the server configuration's file lookup; it finds files as ConfigLocator does.
 */
package com.soldanor.init;

import java.io.File;

public class ServerConfig {

    /** The named file of the configuration folder, or def if no name is given. */
    public static File getFile(String name, File def) {
        return ConfigLocator.find(name, def);
    }
}
