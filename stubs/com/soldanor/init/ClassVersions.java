/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the registry of the class versions that modules announce at load; it keeps them in Registry.
 */
package com.soldanor.init;

public class ClassVersions {

    public static void register(String version) {
        Registry.register(version);
    }
}
