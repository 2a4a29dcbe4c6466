/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * finds a configuration file in the server's configuration folder, through ConfigLocator.
 */
package com.soldanor.init;

import java.io.File;

public class ConfigFiles {

    /** The named file of the configuration folder, or def if no name is given. */
    public static File find(String name, File def) {
        return ConfigLocator.find(name, def);
    }
}
