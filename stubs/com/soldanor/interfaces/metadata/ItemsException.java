/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * an item group that cannot be resolved.
 */
package com.soldanor.interfaces.metadata;

public class ItemsException extends Exception {

    public ItemsException(String message) {
        super(message);
    }
}
