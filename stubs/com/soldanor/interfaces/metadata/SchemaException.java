/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a schema that cannot be resolved.
 */
package com.soldanor.interfaces.metadata;

public class SchemaException extends Exception {

    public SchemaException(String message) {
        super(message);
    }
}
