/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a data adapter, the source of items.
 */
package com.soldanor.api;

public interface Adapter {
}
