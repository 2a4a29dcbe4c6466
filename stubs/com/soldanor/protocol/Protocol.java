/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the protocol a session speaks.
 */
package com.soldanor.protocol;

public class Protocol {

    private final String name;

    private Protocol(String name) {
        this.name = name;
    }

    public static Protocol forName(String name) {
        return new Protocol(name);
    }

    public String getName() {
        return name;
    }
}
