/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the registry of the names that modules announce at load; nothing here reads them, so none is kept.
 */
package com.soldanor.init;

public class Registry {

    public static void register(String name) {
    }
}
