/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the kernel's initialization state. The kernel is always initialized here, so current() gives the
 * one fixed state; update does nothing.
 */
package com.soldanor.init;

public class InitState {

    private static final InitState STATE = new InitState();

    public static InitState current() {
        return STATE;
    }

    public static void update(String[] newValues) {
    }
}
