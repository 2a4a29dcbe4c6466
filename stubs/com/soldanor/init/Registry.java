/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the registry of the names that modules announce at load.
 */
package com.soldanor.init;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Registry {

    public static final List<String> registered = new CopyOnWriteArrayList<>();

    public static void register(String name) {
        registered.add(name);
    }
}
