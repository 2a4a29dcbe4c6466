/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the configuration of a subscribed item, held by reference only.
 */
package com.soldanor.engine.model;

public class ItemConfiguration {
}
