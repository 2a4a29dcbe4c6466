/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the protocol a session speaks.
 */
package com.soldanor.protocol;

public class Protocol {

    /** The protocol of internal sessions, which have no client connection. */
    public static final Protocol INTERNAL = new Protocol("internal");

    private final String name;

    private Protocol(String name) {
        this.name = name;
    }

    public static Protocol forName(String name) {
        return name == null ? INTERNAL : new Protocol(name);
    }

    public String getName() {
        return name;
    }
}
